package com.pelnotix.staff.ui.theme

/**
 * Colours are given as AqIlloRole values rather than Color values; dash may be null.
 */
private class AqIlloPart(
  val d: String,
  val fill: AqIlloRole?,
  val stroke: AqIlloRole?,
  val width: Float,
  val dash: FloatArray?
)
