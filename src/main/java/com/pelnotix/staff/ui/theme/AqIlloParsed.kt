/*
 * Mirrors AqIlloPart, with the string d replaced by a built Compose Path.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.ui.graphics.Path

internal class AqIlloParsed(
  val path: Path,
  val fill: AqIlloRole?,
  val stroke: AqIlloRole?,
  val width: Float,
  val dash: FloatArray?
)
