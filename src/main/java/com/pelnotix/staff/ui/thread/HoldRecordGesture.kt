/*
 * Runs one hold-to-record gesture. It waits for a press and returns early if a send action is
 * showing, or if the microphone permission is missing, in which case it requests that permission.
 * Otherwise it starts recording and follows the pressed pointer, publishing leftward and upward
 * drag offsets through dragX and dragY until release or a threshold is crossed. It then hands off
 * to cancelHold, lockHold or releaseHold, and finally zeroes the offsets.
 */
package com.pelnotix.staff.ui.thread

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat
import com.pelnotix.staff.App
import com.pelnotix.staff.media.VoiceRecorder
import kotlinx.coroutines.CoroutineScope

// Hold-to-record gesture:
//   • hold + release    → releaseHold
//   • hold + slide up   → lockHold (past lockPx)
//   • hold + slide left → cancelHold (past cancelPx)
internal suspend fun AwaitPointerEventScope.holdRecordGesture(
    showSendNow: State<Boolean>,
    ctx: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    holdStart: LongArray,
    cancelPx: Float,
    lockPx: Float,
    stateNow: State<Int>,
    app: App,
    view: View,
    coroutineScope: CoroutineScope,
    recState: MutableIntState,
    recorder: VoiceRecorder,
    levels: SnapshotStateList<Float>,
    allLevels: java.util.ArrayList<Float>,
    onNotice: (String) -> Unit,
    elapsed: MutableLongState,
    paused: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    dragX: MutableFloatState,
    dragY: MutableFloatState,
    host: ThreadHost,
) {
    // requireUnconsumed = false lets the press start a hold even if another handler already
    // consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (showSendNow.value) return
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // The gesture ends after asking for permission, so once it is granted the user has to
        // press again to start recording.
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // The start time is kept in the shared array so that releaseHold can be given the hold
    // duration at the end.
    holdStart[0] = System.currentTimeMillis()
    beginHold(app, view, coroutineScope, recState, ctx, recorder, levels, allLevels,
        onNotice, elapsed, paused, recording)

    // Follow the finger until release or drag-to-cancel/lock.
    var cancelled = false
    var locked = false
    while (true) {
        val event = awaitPointerEvent()
        // Only the pointer that started the hold is followed, and if it disappears from an event
        // the hold is treated as released.
        val ch = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!ch.pressed) break // released while still recording
        val dx = ch.position.x - down.position.x
        val dy = ch.position.y - down.position.y
        // Movement to the right or down never shows as an offset: dx = 30 gives 0, and dx = -40
        // gives -40.
        dragX.floatValue = if (dx < 0f) dx else 0f
        dragY.floatValue = if (dy < 0f) dy else 0f
        ch.consume()
        // Cancel is checked before lock, so with cancelPx 100 and lockPx 80, a single event with
        // dx -120 and dy -90 counts as a cancel.
        if (dx < -cancelPx) { cancelled = true; break }
        if (dy < -lockPx) { locked = true; break }
    }
    // Nothing is being recorded any more? Then only reset the drag offsets.
    if (stateNow.value == 0) {
        dragX.floatValue = 0f; dragY.floatValue = 0f; return
    }

    when {
        cancelled -> cancelHold(view, recState, recorder, levels, allLevels, ctx, app, host,
            onNotice, recording, paused, dragX, dragY, elapsed)
        locked -> lockHold(view, recState, dragX, dragY)
        else -> releaseHold(onNotice, recState, recording, recorder, levels, allLevels,
            ctx, app, view, host, paused, dragX, dragY, elapsed,
            System.currentTimeMillis() - holdStart[0])
    }
    // The offsets are cleared after any of the three handlers, so the drag visuals always return
    // to rest.
    dragX.floatValue = 0f; dragY.floatValue = 0f
}
