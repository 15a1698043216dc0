/*
 * Names the seven roles an illustration part's fill or stroke can refer to.
 */
package com.pelnotix.staff.ui.theme

internal enum class AqIlloRole {
  Blob,
  Surface,
  Line,
  Accent,
  OnAccent,
  Border,
  Danger
}
