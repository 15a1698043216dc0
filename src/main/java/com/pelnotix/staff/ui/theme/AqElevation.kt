/*
 * Lists six elevation levels: None, E1 to E3, then Bubble and Fab.
 */
package com.pelnotix.staff.ui.theme

enum class AqElevation {
  None,
  E1,
  E2,
  E3,
  Bubble,
  Fab,
}
