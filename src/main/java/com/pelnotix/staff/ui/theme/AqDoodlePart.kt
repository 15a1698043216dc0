/*
 * Holds one doodle part as the string d, unfilled with stroke 1.4f by default.
 */
package com.pelnotix.staff.ui.theme

internal class AqDoodlePart(
  val d: String,
  val filled: Boolean = false,
  val stroke: Float = 1.4f
)
