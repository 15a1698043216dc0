package com.pelnotix.staff.ui.theme

import androidx.compose.ui.unit.dp

// ── RADIUS ──
object AqRadius {
  val xs = 6.dp

  val sm = 10.dp

  val md = 14.dp

  val lg = 20.dp

  /**
   * Same 24 dp as composer; change both together if they should stay matched.
   */
  val xl = 24.dp

  val sheet = 28.dp

  /** Message bubble corners. */
  val bubble = 18.dp

  /** Bubble tail corner. */
  val bubbleTail = 4.dp

  /** Composer pill. */
  val composer = 24.dp

  /** Floating action button corners. */
  val fab = 18.dp
}
