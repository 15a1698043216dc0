/*
 * Defines two string constants, A and B, and fixes CURRENT to B at compile time.
 */
package com.pelnotix.staff.ui.theme

object AqDirection {
  const val A: String = "A"

  const val B: String = "B"

  const val CURRENT: String = B
}
