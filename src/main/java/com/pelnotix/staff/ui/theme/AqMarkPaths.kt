package com.pelnotix.staff.ui.theme

import androidx.compose.ui.graphics.Path

/**
 * Internal to the theme; bubble and letter are separate Paths, so each draws independently.
 */
internal class AqMarkPaths(
  val bubble: Path,
  val letter: Path
)
