package com.pelnotix.staff.ui.theme

/**
 * Private to this file, so nothing outside it can build or read one.
 */
private class AqDoodleItem(
  val x: Float,
  val y: Float,
  val rotation: Float,
  val scale: Float,
  val glyph: String
)
