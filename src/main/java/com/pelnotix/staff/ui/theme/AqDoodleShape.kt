/*
 * Holds a Compose Path together with its fill flag and stroke value.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.ui.graphics.Path

class AqDoodleShape(
  val path: Path,
  val filled: Boolean,
  val stroke: Float
)
