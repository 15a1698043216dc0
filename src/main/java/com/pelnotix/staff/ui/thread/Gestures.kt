/*
 * Detects taps and long presses on an element and reports whether it is pressed.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * onPressed(false) runs after release or cancellation alike, and a changed key restarts detection
 * with the new callbacks.
 */
fun Modifier.tapLongPress(
  key: Any?,
  onPressed: (Boolean) -> Unit = {},
  onTap: () -> Unit,
  onLong: () -> Unit
): Modifier = pointerInput(key) { detectTapGestures(onLongPress = { onLong() }, onPress = { onPressed(true); tryAwaitRelease(); onPressed(false) }, onTap = { onTap() }) }
