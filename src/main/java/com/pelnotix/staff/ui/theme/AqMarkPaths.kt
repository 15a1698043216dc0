package com.pelnotix.staff.ui.theme

import androidx.compose.ui.graphics.Path

/**
 * Private to this file; bubble and letter are separate Paths, so each draws independently.
 */
private class AqMarkPaths(
  val bubble: Path,
  val letter: Path
)
