package com.pelnotix.staff.ui.theme

/**
 * Internal to the theme, where only the wallpaper builds and reads one.
 */
internal class AqDoodleItem(
  val x: Float,
  val y: Float,
  val rotation: Float,
  val scale: Float,
  val glyph: String
)
