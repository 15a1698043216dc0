package com.pelnotix.staff.ui.theme

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Maps UI feedback moments onto Android haptic feedback constants. */
object AqHaptics {
  /** Light tap. */
  fun tap(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
  }

  /** Success confirmation. */
  fun confirm(view: View) {
    // CONFIRM and REJECT exist only from API 30 (R); older devices get the nearest earlier
    // constant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    } else {
      view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
  }

  /** Long press. */
  fun longPress(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
  }

  /** Error or refused action. */
  fun reject(view: View) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      view.performHapticFeedback(HapticFeedbackConstants.REJECT)
    } else {
      // Before API 30 a reject reuses the long-press pattern, so it feels the same as longPress.
      view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
  }

  /** Soft clock tick. */
  fun tick(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
  }
}
