/*
 * Describes one illustration part; fill, stroke and dash default to null, width to 1.75f.
 */
package com.pelnotix.staff.ui.theme

internal class AqIlloPart(
  val d: String,
  val fill: AqIlloRole? = null,
  val stroke: AqIlloRole? = null,
  val width: Float = 1.75f,
  val dash: FloatArray? = null
)
