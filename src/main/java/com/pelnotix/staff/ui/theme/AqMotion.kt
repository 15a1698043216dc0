package com.pelnotix.staff.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Motion tokens: durations, easings and animation specs. The spring-based specs fall back to a
 * 150ms tween while reduced motion is on.
 */
object AqMotion {
  // ── DURATION TOKENS (ms) ──
  const val INSTANT = 80

  const val FAST = 150

  const val BASE = 220

  const val SLOW = 320

  const val ENTER = 400

  const val SHIMMER = 1400

  /** Per-item stagger step for enters. */
  const val STAGGER = 24

  /** Swipe-to-reply distance trigger. */
  const val SWIPE_REPLY_TRIGGER_DP = 56

  /**
   * Read on every call, so specs built after a toggle follow the new setting; specs already
   * created keep theirs.
   */
  val reduced: Boolean
    get() = ThemeState.reducedMotion

  /**
   * These tweens keep their timing under reduced motion; only the spring specs below consult
   * reduced.
   */
  fun <T> fast(): FiniteAnimationSpec<T> = tween(durationMillis = FAST, easing = standard)

  fun <T> medium(): FiniteAnimationSpec<T> = tween(durationMillis = BASE, easing = standard)

  fun <T> slow(): FiniteAnimationSpec<T> = tween(durationMillis = SLOW, easing = emphasized)

  fun <T> exit(): FiniteAnimationSpec<T> = tween(durationMillis = FAST, easing = Exit)

  // Springs collapse into a 150ms tween under reduced motion.
  private fun <T> springOr(damping: Float, stiffness: Float): FiniteAnimationSpec<T> =
    if (reduced) tween(durationMillis = FAST, easing = standard)
    else spring(dampingRatio = damping, stiffness = stiffness)

  /**
   * Lower damping ratio means more bounce: reactionPop at 0.45 overshoots most, sheet at 0.86
   * least; higher stiffness settles faster.
   */
  fun <T> listItem(): FiniteAnimationSpec<T> = springOr(0.80f, 400f)

  fun <T> sendMorph(): FiniteAnimationSpec<T> = springOr(0.62f, 650f)

  fun <T> reactionPop(): FiniteAnimationSpec<T> = springOr(0.45f, 900f)

  fun <T> sheet(): FiniteAnimationSpec<T> = springOr(0.86f, 350f)

  fun <T> fab(): FiniteAnimationSpec<T> = springOr(0.70f, 500f)

  fun <T> swipeReply(): FiniteAnimationSpec<T> = springOr(0.75f, 300f)

  // ── EASING TOKENS ──
  /** Standard decelerate — default UI movement. */
  val standard: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

  /** Emphasized easing. */
  val emphasized: Easing = CubicBezierEasing(0.3f, 0f, 0f, 1f)

  /** Exit ease-in. */
  val Exit: Easing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

  /** Overshoot easing. */
  val Overshoot: Easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)
}
