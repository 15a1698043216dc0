/*
 * Builds the message composer for a thread screen. Its text field mirrors the host's draft, and
 * picked photos or documents wait in a preview row until sent or dropped. The trailing button is a
 * send button or a hold-to-record mic. Voice recording is driven by remembered state objects
 * (phase, recording, paused, levels, elapsed) that the composable creates once and passes to
 * top-level functions, which change them and call the VoiceRecorder. A coroutine loop samples the
 * recorder while recording runs. beginHold sets the phase before the recorder starts, and
 * finishRecording resets all state before it stops or cancels the recorder, so the pill and button
 * react at once.
 */
package com.pelnotix.staff.ui.thread

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.pelnotix.staff.App
import com.pelnotix.staff.app
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.QuickReply
import com.pelnotix.staff.data.Settings
import com.pelnotix.staff.media.FileUtil
import com.pelnotix.staff.media.ImageUtil
import com.pelnotix.staff.media.Sounds
import com.pelnotix.staff.media.VoiceRecorder
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqShadow
import com.pelnotix.staff.util.Fmt
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each of these one-line readers and writers reads or assigns the value of the state object it is
 * given, so a change recomposes whatever read that state.
 */
private fun readEmojiShown(state: MutableState<Boolean>): Boolean = state.value

fun setEmojiShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingImage(state: MutableState<Uri?>): Uri? = state.value

private fun readPendingFile(state: MutableState<Uri?>): Uri? = state.value

private fun readCameraUri(state: MutableState<Uri?>): Uri? = state.value

// Recording phase: 0 = idle, 1 = held, 2 = locked.
private fun readRecordingPhase(phase: MutableIntState): Int = phase.intValue

private fun readRecording(recording: MutableState<Boolean>): Boolean = recording.value

private fun setRecording(recording: MutableState<Boolean>, value: Boolean) { recording.value = value }

private fun readPaused(paused: MutableState<Boolean>): Boolean = paused.value

private fun setPaused(paused: MutableState<Boolean>, value: Boolean) { paused.value = value }

private fun readElapsed(elapsed: MutableLongState): Long = elapsed.longValue

/**
 * Ends a recording and resets every piece of recording state. It sends the audio when sendIt is
 * true and a recording had actually started; otherwise it discards it. releaseHold, cancelHold and
 * releaseOrSend all end recordings through this one function, so they reset state the same way.
 */
private fun finishRecording(
    recorder: VoiceRecorder,
    levels: SnapshotStateList<Float>,
    allLevels: ArrayList<Float>,
    context: Context,
    app: App,
    view: View,
    host: ThreadHost,
    onNotice: (String) -> Unit,
    recording: MutableState<Boolean>,
    phase: MutableIntState,
    paused: MutableState<Boolean>,
    waveLevel: MutableFloatState,
    peakLevel: MutableFloatState,
    elapsed: MutableLongState,
    sendIt: Boolean,
) {
    // This must be read before the reset below sets recording to false, because it decides whether
    // the recorder ever started.
    val wasRecording = readRecording(recording)
    // The phase, flags and meter levels are zeroed first, so the pill disappears and the mic
    // button stops scaling even if stopping the recorder takes time.
    setRecordingPhase(phase, 0)
    setRecording(recording, false)
    setPaused(paused, false)
    setWaveLevel(waveLevel, 0f)
    setPeakLevel(peakLevel, 0f)
    // The hold ended inside beginHold's 160 ms start delay, or the recorder failed to start.
    // Nothing was recorded, so the recorder is cancelled and the buffers are emptied without
    // sending.
    if (!wasRecording) {
        recorder.cancel()
        levels.clear()
        allLevels.clear()
        setElapsedMillis(elapsed, 0L)
        return
    }
    if (sendIt) {
        // stop returns the recorded draft, or null; a null draft leads to the 'hold on a little
        // longer' notice below instead of a send.
        val draft = recorder.stop()
        Sounds.playEvent(context, app.store, 3)
        if (draft != null) {
            AqHaptics.tap(view)
            // The levels are copied because allLevels is cleared a few lines below; passing the
            // list itself would hand the host a list that is then emptied.
            host.sendVoice(draft, ArrayList(allLevels))
        } else {
            onNotice("Hold on a little longer to record a voice message.")
        }
    } else {
        recorder.cancel()
    }
    // The buffers and timer are cleared on both the send and the cancel path, so the next
    // recording starts from an empty waveform and zero elapsed time.
    levels.clear()
    allLevels.clear()
    setElapsedMillis(elapsed, 0L)
}

// Hold to talk: stops any playing voice note, plays the start tone and starts
// recording after a short delay, unless the hold was released in the meantime.
fun beginHold(
    app: App,
    view: View,
    scope: CoroutineScope,
    phase: MutableIntState,
    context: Context,
    recorder: VoiceRecorder,
    levels: SnapshotStateList<Float>,
    allLevels: ArrayList<Float>,
    onNotice: (String) -> Unit,
    elapsed: MutableLongState,
    paused: MutableState<Boolean>,
    recording: MutableState<Boolean>,
) {
    app.voicePlayer.stop()
    // The phase is set to held before the coroutine starts. A release during the delay then moves
    // it back to 0 through releaseHold and finishRecording, and the check after the delay sees
    // that.
    setRecordingPhase(phase, 1)
    AqHaptics.tap(view)
    scope.launch {
        Sounds.playEvent(context, app.store, 2)
        // Example: the user taps and lifts after 100 ms. releaseHold runs while recording is still
        // false, so the phase returns to 0, and after 160 ms this check returns without starting
        // the recorder.
        delay(160L)
        if (readRecordingPhase(phase) == 0) {
            return@launch
        }
        // The buffers, timer and pause flag are reset only once the recorder has really started.
        // Setting recording to true then shows the pill and starts the meter loop in
        // ThreadComposer.
        if (recorder.start()) {
            levels.clear()
            allLevels.clear()
            setElapsedMillis(elapsed, 0L)
            setPaused(paused, false)
            setRecording(recording, true)
        } else {
            // The phase is put back to idle so the back handler and the pill condition stop
            // treating the composer as recording.
            setRecordingPhase(phase, 0)
            onNotice("Could not start the microphone.")
        }
    }
}

// Sends the recording when the hold lasted long enough; otherwise cancels it and shows a hint.
fun releaseHold(
    onNotice: (String) -> Unit,
    phase: MutableIntState,
    recording: MutableState<Boolean>,
    recorder: VoiceRecorder,
    levels: SnapshotStateList<Float>,
    allLevels: ArrayList<Float>,
    context: Context,
    app: App,
    view: View,
    host: ThreadHost,
    paused: MutableState<Boolean>,
    waveLevel: MutableFloatState,
    peakLevel: MutableFloatState,
    elapsed: MutableLongState,
    heldMillis: Long,
) {
    // Only a held recording reacts to release. In phase 2 (locked) lifting the finger does
    // nothing, and the recording goes on until it is sent or cancelled.
    if (readRecordingPhase(phase) != 1) {
        return
    }
    // Both the recorder state and the hold time are checked. For example, a 300 ms hold is
    // cancelled with the hint. A 600 ms hold with recording true is stopped and sent, unless stop
    // returns no draft.
    if (readRecording(recording) && heldMillis >= 450L) {
        finishRecording(recorder, levels, allLevels, context, app, view, host, onNotice, recording, phase, paused, waveLevel, peakLevel, elapsed, true)
    } else {
        finishRecording(recorder, levels, allLevels, context, app, view, host, onNotice, recording, phase, paused, waveLevel, peakLevel, elapsed, false)
        onNotice("Hold to record, release to send.")
    }
}

// Cancels an active hold or locked recording without sending it.
fun cancelHold(
    view: View,
    phase: MutableIntState,
    recorder: VoiceRecorder,
    levels: SnapshotStateList<Float>,
    allLevels: ArrayList<Float>,
    context: Context,
    app: App,
    host: ThreadHost,
    onNotice: (String) -> Unit,
    recording: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    waveLevel: MutableFloatState,
    peakLevel: MutableFloatState,
    elapsed: MutableLongState,
) {
    // An idle phase means there is nothing to cancel, so a second cancel (pill trash button, back
    // press) does nothing and plays no reject haptic.
    if (readRecordingPhase(phase) == 0) {
        return
    }
    AqHaptics.reject(view)
    finishRecording(recorder, levels, allLevels, context, app, view, host, onNotice, recording, phase, paused, waveLevel, peakLevel, elapsed, false)
}

// Locks a held recording so it goes on without holding.
fun lockHold(view: View, phase: MutableIntState, waveLevel: MutableFloatState, peakLevel: MutableFloatState) {
    // Locking is allowed only from the held phase. Phase 2 makes showSend true, so the mic button
    // gives way to the send button and the pill switches to its locked layout.
    if (readRecordingPhase(phase) != 1) {
        return
    }
    setRecordingPhase(phase, 2)
    setWaveLevel(waveLevel, 0f)
    setPeakLevel(peakLevel, 0f)
    AqHaptics.confirm(view)
}

// Pauses or resumes an active recording.
private fun togglePause(recorder: VoiceRecorder, recording: MutableState<Boolean>, paused: MutableState<Boolean>) {
    if (!readRecording(recording)) {
        return
    }
    // The paused flag changes only when the recorder call returns true. Because the meter loop's
    // LaunchedEffect is keyed on paused, flipping it stops sampling while paused and starts it
    // again on resume.
    if (readPaused(paused)) {
        if (recorder.resume()) {
            setPaused(paused, false)
        }
    } else if (recorder.pause()) {
        setPaused(paused, true)
    }
}

/**
 * Creates a camera output file, turns it into a content Uri through FileProvider, and opens the
 * camera app to write into it. Any exception along the way becomes a notice instead of a crash.
 */
private fun launchCamera(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    onNotice: (String) -> Unit,
    state: MutableState<Uri?>,
) {
    try {
        val file = ImageUtil.newCameraFile(context)
        // The authority is the package name plus '.fileprovider'; getUriForFile throws if no
        // provider with that authority covers the file, and the catch below handles that.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // The Uri is stored before launch because the TakePicture callback only reports success.
        // ThreadComposer's callback reads this stored Uri to know which file the photo went to.
        setCameraUri(state, uri)
        cameraLauncher.launch(uri)
    } catch (caught: Exception) {
        onNotice("Could not open the camera.")
    }
}

/**
 * Handles the camera permission result: granted goes straight on to open the camera, and denied
 * shows a notice.
 */
private fun cameraPermissionResult(
    onNotice: (String) -> Unit,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    state: MutableState<Uri?>,
    granted: Boolean,
) {
    if (granted) {
        launchCamera(context, cameraLauncher, onNotice, state)
    } else {
        onNotice("Allow the camera to take photos.")
    }
}

private fun onCameraTap(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    onNotice: (String) -> Unit,
    state: MutableState<Uri?>,
) {
    // With the permission already granted, the camera opens at once; otherwise the permission
    // request runs and its result goes through cameraPermissionResult.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    ) return launchCamera(context, cameraLauncher, onNotice, state)

    permissionLauncher.launch(Manifest.permission.CAMERA)
}

/**
 * Opens the system document picker, limited to the MIME types FileUtil derives from the configured
 * file extensions. launch can throw when no activity handles the request, and that case becomes
 * the notice.
 */
private fun openDocuments(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>, settings: Settings, onNotice: (String) -> Unit) {
    try {
        launcher.launch(FileUtil.pickerMimeTypes(settings.fileExts))
    } catch (caught: Exception) {
        onNotice("No file picker on this phone.")
    }
}

/**
 * Forwards to cancelHold with the same arguments; cancelHoldFromMenu below does the same, so both
 * paths get cancelHold's idle check and reset.
 */
private fun cancelHoldFromEvent(
    view: View,
    phase: MutableIntState,
    recorder: VoiceRecorder,
    levels: SnapshotStateList<Float>,
    allLevels: ArrayList<Float>,
    context: Context,
    app: App,
    host: ThreadHost,
    onNotice: (String) -> Unit,
    recording: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    waveLevel: MutableFloatState,
    peakLevel: MutableFloatState,
    elapsed: MutableLongState,
) {
    cancelHold(view, phase, recorder, levels, allLevels, context, app, host, onNotice, recording, paused, waveLevel, peakLevel, elapsed)
}

/**
 * Switches between the emoji panel and the keyboard. Closing the panel refocuses the field and
 * shows the keyboard; opening it hides the keyboard and clears focus. A failed focus request still
 * lets the keyboard show.
 */
private fun toggleEmoji(
    requester: FocusRequester,
    controller: SoftwareKeyboardController?,
    manager: FocusManager,
    state: MutableState<Boolean>,
) {
    if (readEmojiShown(state)) {
        setEmojiShown(state, false)
        try {
            requester.requestFocus()
        } catch (caught: Exception) {
            // Focus failures are ignored.
        }
        controller?.show()
        return
    }
    setEmojiShown(state, true)
    controller?.hide()
    manager.clearFocus()
}

private fun cancelHoldFromMenu(
    view: View,
    phase: MutableIntState,
    recorder: VoiceRecorder,
    levels: SnapshotStateList<Float>,
    allLevels: ArrayList<Float>,
    context: Context,
    app: App,
    host: ThreadHost,
    onNotice: (String) -> Unit,
    recording: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    waveLevel: MutableFloatState,
    peakLevel: MutableFloatState,
    elapsed: MutableLongState,
) {
    cancelHold(view, phase, recorder, levels, allLevels, context, app, host, onNotice, recording, paused, waveLevel, peakLevel, elapsed)
}

/**
 * The send button's action. With a locked recording (phase 2) it sends the voice note; in any
 * other phase it sends the host's current text draft.
 */
private fun releaseOrSend(
    view: View,
    host: ThreadHost,
    phase: MutableIntState,
    recorder: VoiceRecorder,
    levels: SnapshotStateList<Float>,
    allLevels: ArrayList<Float>,
    context: Context,
    app: App,
    onNotice: (String) -> Unit,
    recording: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    waveLevel: MutableFloatState,
    peakLevel: MutableFloatState,
    elapsed: MutableLongState,
) {
    if (readRecordingPhase(phase) == 2) {
        finishRecording(recorder, levels, allLevels, context, app, view, host, onNotice, recording, phase, paused, waveLevel, peakLevel, elapsed, true)
    } else {
        AqHaptics.tap(view)
        host.sendText(host.draft)
    }
}

private fun readPendingImageCaption(state: MutableState<String>): String = state.value

/**
 * The caption is read when send is pressed. Clearing the pending Uri afterwards removes the
 * preview row, since ThreadComposer shows it only while that state is non-null.
 */
private fun sendPendingImage(host: ThreadHost, uri: Uri, caption: MutableState<String>, state1: MutableState<Uri?>) {
    host.sendImage(uri, readPendingImageCaption(caption))
    setPendingImage(state1, null)
}

fun readPendingFileName(state: MutableState<String>): String = state.value

private fun readPendingFileLabel(state: MutableState<String>): String = state.value

/**
 * The caption field's text is passed to sendFile as the file's name, and the displayed label comes
 * from fileLabel instead.
 */
private fun sendPendingFile(host: ThreadHost, uri: Uri, name: MutableState<String>, state1: MutableState<Uri?>) {
    host.sendFile(uri, readPendingFileName(name))
    setPendingFile(state1, null)
}

@Composable
private fun ComposerRecordingPill(
    locked: Boolean,
    paused: Boolean,
    elapsedMs: Long,
    levels: List<Float>,
    slideOffset: Float,
    onCancel: () -> Unit,
    onPauseResume: () -> Unit,
) {
    // Red dot: solid and muted while paused; pulses in red while recording.
    val pulse = rememberInfiniteTransition(label = "rec")
    // A 500 ms tween in reverse mode fades the dot from full to 0.25 alpha and back, one full
    // pulse per second; the graphicsLayer below ignores it while paused.
    val dotAlpha by pulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
        label = "recDot",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .aqShadow(AqElevation.E2, AqShapes.composer)
            .clip(AqShapes.composer)
            .background(if (Aq.isDark) Aq.surfaceElevated else Aq.surface)
            .border(1.dp, Aq.hairline, AqShapes.composer)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(10.dp)
                .graphicsLayer { alpha = if (paused) 1f else dotAlpha }
                .clip(CircleShape)
                .background(if (paused) Aq.muted else Aq.danger),
        )
        Spacer(Modifier.width(8.dp))
        Text(Fmt.duration(elapsedMs), color = Aq.text, style = AqType.meta.copy(fontSize = AqType.callout.fontSize))
        Spacer(Modifier.width(10.dp))
        // Held, not locked: the user is still pressing the mic, so a slide hint replaces the
        // waveform and controls.
        if (!locked) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                // slideOffset is the mic button's horizontal drag, negative when sliding left. The
                // text moves by 0.6 of it and fades as 1 + offset / 400, clamped to 0.2..1. For
                // example, -200 px moves it 120 px left at alpha 0.5, and -320 px or more stays at
                // 0.2.
                Text(
                    "‹  Slide to cancel",
                    color = Aq.muted,
                    maxLines = 1,
                    style = AqType.callout,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .offset { IntOffset((slideOffset * 0.6f).roundToInt(), 0) }
                        .graphicsLayer { alpha = (1f + slideOffset / 400f).coerceIn(0.2f, 1f) },
                )
            }
        } else {
            // Locked: live audio waveform + discrete pause/resume + delete controls.
            val accent = Aq.accent
            // The width is split into 44 equal slots, one per meter sample, and each bar takes the
            // middle half of its slot. The meter loop caps levels at 44 entries, so every bar
            // fits.
            Canvas(Modifier.weight(1f).height(26.dp)) {
                val n = 44
                val bw = size.width / n
                val barW = bw * 0.5f
                // Bars are right-aligned so the newest sample sits at the right edge. With 10
                // samples, offset is 34 and the first bar is drawn in slot 34 of 0..43.
                val offset = n - levels.size
                levels.forEachIndexed { i, raw ->
                    val v = raw.coerceIn(0f, 1f)
                    // Each bar is at least 12% of the height and grows by 88% of the clamped
                    // level, centred vertically. A level of 0.5 gives a bar 56% of the canvas
                    // height.
                    val ch = size.height * (0.12f + v * 0.88f)
                    val x = (offset + i) * bw + (bw - barW) / 2f
                    val y = (size.height - ch) / 2f
                    drawRoundRect(accent, topLeft = Offset(x, y),
                        size = androidx.compose.ui.geometry.Size(barW, ch),
                        cornerRadius = CornerRadius(barW / 2))
                }
            }
            // While paused, the button shows the mic as the resume action; while recording, it
            // shows pause. Both go to the same onPauseResume callback.
            AqIconButton(
                icon = if (paused) AqIcons3.mic else AqIcons3.pause,
                contentDescription = if (paused) "Resume recording" else "Pause recording",
                onClick = onPauseResume,
                tint = Aq.accentText,
            )
            AqIconButton(AqIcons3.trash, "Cancel recording", onCancel, tint = Aq.danger)
        }
    }
}

private fun setRecordingPhase(phase: MutableIntState, value: Int) { phase.intValue = value }

private fun setWaveLevel(level: MutableFloatState, value: Float) { level.floatValue = value }

private fun setPeakLevel(level: MutableFloatState, value: Float) { level.floatValue = value }

private fun setElapsedMillis(elapsed: MutableLongState, value: Long) { elapsed.longValue = value }

private fun setCameraUri(state: MutableState<Uri?>, value: Uri?) { state.value = value }

private fun setPendingImage(state: MutableState<Uri?>, value: Uri?) { state.value = value }

private fun setPendingFile(state: MutableState<Uri?>, value: Uri?) { state.value = value }

// The recorder actions' targets: the pill's cancel, the send button, and back while recording.
@Suppress("UNCHECKED_CAST")
fun performVoiceRecorderAction(
    view: View, phase: MutableIntState, recorder: VoiceRecorder, levels: SnapshotStateList<*>, allLevels: ArrayList<*>,
    context: Context, app: App, host: ThreadHost, onNotice: Function1<*, *>, recording: MutableState<*>,
    paused: MutableState<*>, waveLevel: MutableFloatState, peakLevel: MutableFloatState, elapsed: MutableLongState,
) = cancelHoldFromEvent(view, phase, recorder, levels as SnapshotStateList<Float>, allLevels as ArrayList<Float>, context, app, host,
    onNotice as (String) -> Unit, recording as MutableState<Boolean>, paused as MutableState<Boolean>, waveLevel, peakLevel, elapsed)

/**
 * Like the function above, this and the next adapter take star-projected state and callback types
 * and cast them back to their Float, Boolean and String types before forwarding. This one forwards
 * to cancelHoldFromMenu.
 */
@Suppress("UNCHECKED_CAST")
fun performTrailingVoiceRecorderAction(
    view: View, phase: MutableIntState, recorder: VoiceRecorder, levels: SnapshotStateList<*>, allLevels: ArrayList<*>,
    context: Context, app: App, host: ThreadHost, onNotice: Function1<*, *>, recording: MutableState<*>,
    paused: MutableState<*>, waveLevel: MutableFloatState, peakLevel: MutableFloatState, elapsed: MutableLongState,
) = cancelHoldFromMenu(view, phase, recorder, levels as SnapshotStateList<Float>, allLevels as ArrayList<Float>, context, app, host,
    onNotice as (String) -> Unit, recording as MutableState<Boolean>, paused as MutableState<Boolean>, waveLevel, peakLevel, elapsed)

/**
 * Forwards to releaseOrSend, so this adapter sends a locked recording or the text draft rather
 * than cancelling.
 */
@Suppress("UNCHECKED_CAST")
fun performHostVoiceRecorderAction(
    view: View, host: ThreadHost, phase: MutableIntState, recorder: VoiceRecorder, levels: SnapshotStateList<*>,
    allLevels: ArrayList<*>, context: Context, app: App, onNotice: Function1<*, *>, recording: MutableState<*>,
    paused: MutableState<*>, waveLevel: MutableFloatState, peakLevel: MutableFloatState, elapsed: MutableLongState,
) = releaseOrSend(view, host, phase, recorder, levels as SnapshotStateList<Float>, allLevels as ArrayList<Float>, context, app,
    onNotice as (String) -> Unit, recording as MutableState<Boolean>, paused as MutableState<Boolean>, waveLevel, peakLevel, elapsed)

/**
 * The message composer shared by the direct and group threads: mention suggestions, quick-reply
 * chips, the reply or edit strip, the photo or document preview with its caption, and the field
 * row. The trailing button sends while there is a draft (or an edit, or a locked recording), and is
 * otherwise a hold-to-record mic: release sends, slide left cancels, slide up locks.
 */
@Composable
fun ThreadComposer(
    host: ThreadHost,
    replyTo: Message?,
    /** Who the quoted message is from, for the reply strip. */
    replyName: String,
    editing: Message?,
    quickReplies: List<QuickReply>,
    /** False replaces the composer with a note that nothing can be sent here. */
    canSend: Boolean,
    allowAttach: Boolean,
    allowVoice: Boolean,
    onNotice: (String) -> Unit,
    modifier: Modifier = Modifier,
    showQuickReplies: Boolean = true,
    showMentions: Boolean = false,
    mentionCandidates: List<MemberRef> = emptyList(),
    onMention: (MemberRef) -> Unit = {},
    onDraftChange: (String) -> Unit = host::onDraftChanged,
) {
    // These remembered objects live as long as the composable is in the composition. The recording
    // functions above receive them as parameters and change them in place rather than returning
    // new values.
    val context = LocalContext.current
    val app = context.app
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val focus = remember { FocusRequester() }
    // One recorder is created per composition and keyed only by remember, so recomposition never
    // starts a second one; the DisposableEffect hands it to RecorderDisposer when the composer
    // leaves.
    val recorder = remember { VoiceRecorder(context) }
    DisposableEffect(recorder) { RecorderDisposer(recorder) }
    val sheetOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val pendingImage = remember { mutableStateOf<Uri?>(null) }
    val pendingFile = remember { mutableStateOf<Uri?>(null) }
    // Only the camera Uri is saveable, so it survives recreation of the activity while the camera
    // app is in front and the TakePicture result can still find its file.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val caption = remember { mutableStateOf("") }
    val fileName = remember { mutableStateOf("") }
    val fileLabel = remember { mutableStateOf("") }
    val phase = remember { mutableIntStateOf(0) }
    val recording = remember { mutableStateOf(false) }
    val paused = remember { mutableStateOf(false) }
    val waveLevel = remember { mutableFloatStateOf(0f) }
    val peakLevel = remember { mutableFloatStateOf(0f) }
    val elapsed = remember { mutableLongStateOf(0L) }
    // levels is a snapshot list of at most the last 44 samples, drawn by the pill and recomposing
    // it. allLevels is a plain list holding the whole recording's samples, which is sent with the
    // voice note and never drawn.
    val levels = remember { mutableStateListOf<Float>() }
    val allLevels = remember { ArrayList<Float>() }
    val dragX = remember { mutableFloatStateOf(0f) }
    val dragY = remember { mutableFloatStateOf(0f) }
    // A one-slot array holds the hold's start time without being state, so the gesture code can
    // write it without causing recomposition.
    val holdStart = remember { LongArray(1) }

    // A photo becomes pending only if the camera reports success and the Uri stored by
    // launchCamera is still present; the caption is emptied first so an old caption is not reused.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = readCameraUri(cameraUri)
        if (ok && uri != null) { caption.value = ""; setPendingImage(pendingImage, uri) }
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraPermissionResult(onNotice, context, takePicture, cameraUri, granted)
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { caption.value = ""; setPendingImage(pendingImage, uri) }
    }
    // The caption field for files starts empty for each new document; the label is filled in
    // separately by the LaunchedEffect keyed on the pending file.
    val pickDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { fileName.value = ""; setPendingFile(pendingFile, uri) }
    }
    // Only a denial is handled here; after a grant the user presses and holds again to record.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) onNotice("Allow the microphone to record voice messages.")
    }

    // The three actions are rebuilt only when host or onNotice change, since every other argument
    // is a remembered object that stays the same across recompositions. cancelAction runs from the
    // pill, sendAction from the send button and backAction from back.
    val cancelAction = remember(host, onNotice) {
        VoiceRecorderAction(view, phase, recorder, levels, allLevels, context, app, host, onNotice, recording, paused, waveLevel, peakLevel, elapsed)
    }
    val sendAction = remember(host, onNotice) {
        HostVoiceRecorderAction(view, host, phase, recorder, levels, allLevels, context, app, onNotice, recording, paused, waveLevel, peakLevel, elapsed)
    }
    val backAction = remember(host, onNotice) {
        TrailingVoiceRecorderAction(view, phase, recorder, levels, allLevels, context, app, host, onNotice, recording, paused, waveLevel, peakLevel, elapsed)
    }
    // Back is intercepted only while a hold or locked recording is active, so in the idle phase it
    // reaches the screen as usual.
    BackHandler(enabled = readRecordingPhase(phase) != 0) { backAction() }

    // Each newly picked document gets its display label looked up once, keyed on the pending Uri;
    // clearing the Uri leaves the old label unused until the next pick.
    LaunchedEffect(pendingFile.value) { pendingFile.value?.let { fileLabel.value = threadDisplayName(context, it) } }
    // Keyed on the edited message's id, so starting to edit another message also focuses the
    // field; focus failures are swallowed by runCatching.
    LaunchedEffect(editing?.id) { if (editing != null) runCatching { focus.requestFocus() } }
    LaunchedEffect(sheetOpen.value) { if (sheetOpen.value) host.refreshQuickReplies() }
    // The meter samples the microphone ten times a second while recording runs.
    LaunchedEffect(readRecording(recording), readPaused(paused)) {
        // The loop runs only while recording and not paused. A change to either key cancels it and
        // starts a new one, whose condition decides whether sampling continues.
        while (readRecording(recording) && !readPaused(paused)) {
            val lv = recorder.level()
            setWaveLevel(waveLevel, lv)
            // The peak decays by 15% per 100 ms tick unless the new level is higher. For example,
            // after a peak of 1.0 and then silence, it reads 0.85 and then about 0.72.
            setPeakLevel(peakLevel, maxOf(lv, peakLevel.floatValue * 0.85f))
            levels.add(lv)
            // Holding 44 samples at one every 100 ms, the waveform shows the last 4.4 seconds,
            // matching the pill's 44 bar slots.
            if (levels.size > 44) levels.removeAt(0)
            allLevels.add(lv)
            setElapsedMillis(elapsed, recorder.elapsedMs())
            delay(100)
        }
    }

    val draft = host.draft
    // The field keeps its cursor while typing; a draft replaced from outside (a picked mention, a
    // quick reply) puts it at the end.
    val field = remember { mutableStateOf(TextFieldValue(draft, TextRange(draft.length))) }
    // The field is reset only when its text differs from the host draft. Typing updates the field
    // and then the draft to the same text, so the cursor is kept; an outside change to the draft
    // moves the cursor to the end.
    if (field.value.text != draft) field.value = TextFieldValue(draft, TextRange(draft.length))
    // Example: the draft is blank, nothing is being edited, voice is allowed and the phase is 0 or
    // 1, so the mic shows. After locking (phase 2) or typing any non-blank text, the send button
    // shows instead.
    val showSend = draft.isNotBlank() || editing != null || readRecordingPhase(phase) == 2 || !allowVoice
    // The hold gesture is keyed only on host and is not restarted when showSend changes, so it
    // reads the current value through this updated state.
    val showSendNow = rememberUpdatedState(showSend)
    Column(modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(horizontal = 8.dp, vertical = 6.dp)) {
        // When sending is not allowed, only the note is shown and the rest of the column is
        // skipped.
        if (!canSend) {
            Text("You can't send messages here.", style = AqType.callout, color = Aq.muted,
                modifier = Modifier.fillMaxWidth().padding(12.dp))
            return@Column
        }
        if (showMentions && mentionCandidates.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(AqShapes.card).background(Aq.surface).verticalScroll(rememberScrollState())) {
                mentionCandidates.forEach { m -> ComposerMentionRow(m) { onMention(m) } }
            }
        }
        // Chips appear only in an idle composer: empty draft, no edit and no recording phase, so
        // they never compete with the reply strip while writing.
        if (showQuickReplies && quickReplies.isNotEmpty() && draft.isEmpty() && editing == null && readRecordingPhase(phase) == 0) {
            val chip = remember(quickReplies, host) { ThreadQuickReplyItem(quickReplies, host) }
            LazyRow(Modifier.padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(quickReplies.size, QuickReplyKeyAt({ it.id }, quickReplies), QuickReplyContentTypeAt(QuickReplyNoContentType, quickReplies)) { i ->
                    with(chip) { Item(i) }
                }
            }
        }
        // An edit takes precedence over a reply: with both set, the strip shows the edited
        // message, and closing it cancels the edit.
        val quote = editing ?: replyTo
        if (quote != null) {
            ComposerStrip(
                title = if (editing != null) "Edit message" else "Reply to $replyName",
                text = threadMessagePreview(quote).ifBlank { "Message" },
                onClose = { if (editing != null) host.cancelEdit() else host.setReplyTo(null) },
            )
        }
        // A photo and a document can each be pending, and each shows its own preview row with its
        // own caption state.
        readPendingImage(pendingImage)?.let { uri ->
            ComposerPreview(
                caption = caption, hint = "Add a caption",
                onCancel = { setPendingImage(pendingImage, null) },
                onSend = { sendPendingImage(host, uri, caption, pendingImage) },
            ) { AsyncImage(uri, "Photo to send", Modifier.size(56.dp).clip(AqShapes.tile), contentScale = ContentScale.Crop) }
        }
        readPendingFile(pendingFile)?.let { uri ->
            ComposerPreview(
                caption = fileName, hint = "Add a caption",
                onCancel = { setPendingFile(pendingFile, null) },
                onSend = { sendPendingFile(host, uri, fileName, pendingFile) },
            ) {
                Icon(AqIcons3.fileText, null, Modifier.size(28.dp), tint = Aq.accentText)
                Text(readPendingFileLabel(fileLabel), style = AqType.subhead, color = Aq.text, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 120.dp).padding(start = 6.dp))
            }
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Box(Modifier.weight(1f)) {
                // The pill needs both a non-idle phase and a started recorder. During beginHold's
                // 160 ms delay, the field row stays visible.
                if (readRecordingPhase(phase) != 0 && readRecording(recording)) {
                    ComposerRecordingPill(
                        locked = readRecordingPhase(phase) == 2, paused = readPaused(paused), elapsedMs = readElapsed(elapsed),
                        levels = levels, slideOffset = dragX.floatValue,
                        onCancel = { cancelAction() }, onPauseResume = { togglePause(recorder, recording, paused) },
                    )
                } else {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(AqShapes.composer)
                            .background(if (Aq.isDark) Aq.surfaceElevated else Aq.surface).border(1.dp, Aq.hairline, AqShapes.composer),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        if (allowAttach) ComposerIcon(AqIcons3.plus, "Attach") { setMenuOpen(menuOpen, true) }
                        else Spacer(Modifier.width(14.dp))
                        // The field's value is updated before onDraftChange, so when the host
                        // echoes the same text back as its draft, the sync check above sees no
                        // difference.
                        BasicTextField(
                            value = field.value, onValueChange = { field.value = it; onDraftChange(it.text) },
                            textStyle = AqType.body.copy(color = Aq.text), cursorBrush = SolidColor(Aq.accent), maxLines = 6,
                            modifier = Modifier.weight(1f).padding(vertical = 13.dp).focusRequester(focus).semantics { contentDescription = "Message" },
                            decorationBox = { inner ->
                                if (draft.isEmpty()) Text("Message", style = AqType.body, color = Aq.muted)
                                inner()
                            },
                        )
                        if (showQuickReplies) ComposerIcon(AqIcons3.zap, "Quick replies") { setSheetOpen(sheetOpen, true) }
                        // The camera shortcut shows only while the draft is empty; once text is
                        // typed, photos are reached through the attach sheet.
                        if (allowAttach && draft.isEmpty()) {
                            ComposerIcon(AqIcons3.camera, "Take a photo") { onCameraTap(context, cameraPermission, takePicture, onNotice, cameraUri) }
                        }
                    }
                }
            }
            Spacer(Modifier.width(6.dp))
            val sendModifier = Modifier.size(48.dp).clip(CircleShape).background(Aq.accent)
            // The send button only invokes sendAction; whether that sends text or a locked
            // recording is decided in releaseOrSend.
            if (showSend) {
                Box(sendModifier.clickable(onClickLabel = "Send", role = Role.Button) { sendAction() }.semantics { contentDescription = "Send" },
                    contentAlignment = Alignment.Center) {
                    Icon(if (editing != null) AqIcons3.check else AqIcons3.send, null, Modifier.size(22.dp), tint = Aq.onAccent)
                }
            } else {
                // The cancel and lock distances are converted to pixels for the current density.
                // At a density of 3, 120 dp is 360 px and 90 dp is 270 px.
                val cancelPx = with(density) { 120.dp.toPx() }
                val lockPx = with(density) { 90.dp.toPx() }
                // The mic follows the drag offsets and grows with the live level by up to 25%. For
                // example, a level of 0.8 scales it to 1.2.
                Box(
                    sendModifier
                        .offset { IntOffset(dragX.floatValue.roundToInt(), dragY.floatValue.roundToInt()) }
                        .graphicsLayer { val s = 1f + waveLevel.floatValue * 0.25f; scaleX = s; scaleY = s }
                        .semantics { contentDescription = "Hold to record a voice message" }
                        .pointerInput(host) {
                            // awaitEachGesture runs the hold handler once per press, from first
                            // touch to release, and then waits for the next press.
                            awaitEachGesture {
                                holdRecordGesture(showSendNow, context, micPermission, holdStart, cancelPx, lockPx, phase, app, view,
                                    scope, phase, recorder, levels, allLevels, onNotice, elapsed, paused, recording, dragX, dragY, host)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) { Icon(AqIcons3.mic, null, Modifier.size(22.dp), tint = Aq.onAccent) }
            }
        }
    }

    // Each tile closes the sheet before starting its camera, gallery or document action, so the
    // sheet is gone when the picker or camera returns.
    if (readMenuOpen(menuOpen)) {
        val close = { setMenuOpen(menuOpen, false) }
        AqBottomSheet(onDismiss = close, title = "Share") {
            Row(Modifier.fillMaxWidth().padding(bottom = 20.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                ComposerAttachTile(AqIcons3.camera, "Camera", AqTone.Accent) {
                    close(); onCameraTap(context, cameraPermission, takePicture, onNotice, cameraUri)
                }
                ComposerAttachTile(AqIcons3.image, "Gallery", AqTone.Secondary) { close(); pickImage.launch("image/*") }
                ComposerAttachTile(AqIcons3.fileText, "Document", AqTone.Info) {
                    close(); openDocuments(pickDocument, app.store.settings, onNotice)
                }
            }
        }
    }
    // Picking a reply fills the draft through the host, and the field sync then puts the cursor at
    // the end of that text.
    if (readSheetOpen(sheetOpen)) {
        val close = { setSheetOpen(sheetOpen, false) }
        QuickRepliesSheet(
            replies = quickReplies,
            onPick = { host.fillDraft(it.text); close() },
            onAdd = host::addQuickReply,
            onDelete = host::deleteQuickReply,
            onDismiss = close,
        )
    }
}

/** The strip over the field naming the message being replied to or edited, with a close button. */
@Composable
private fun ComposerStrip(title: String, text: String, onClose: () -> Unit) {
    // IntrinsicSize.Min gives the row the height of its tallest child, so the fillMaxHeight accent
    // bar matches the two text lines instead of stretching.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(AqShapes.quote).background(Aq.surfaceSunken).height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(3.5.dp).fillMaxHeight().background(Aq.accent))
        Column(Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(title, style = AqType.quoteTitle, color = Aq.accentText, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(text, style = AqType.quoteText, color = Aq.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        AqIconButton(AqIcons3.close, "Cancel", onClose, tint = Aq.muted)
    }
}

/** A picked photo or document waiting to go: its [thumb], a caption field, cancel and send. */
@Composable
private fun ComposerPreview(
    caption: MutableState<String>,
    hint: String,
    onCancel: () -> Unit,
    onSend: () -> Unit,
    thumb: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(AqShapes.card).background(Aq.surface).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        thumb()
        Spacer(Modifier.width(8.dp))
        // Input is cut to its first 1000 characters, so pasting 1500 characters keeps only the
        // first 1000.
        BasicTextField(
            value = caption.value, onValueChange = { caption.value = it.take(1000) },
            textStyle = AqType.callout.copy(color = Aq.text), cursorBrush = SolidColor(Aq.accent), maxLines = 3,
            modifier = Modifier.weight(1f).semantics { contentDescription = hint },
            decorationBox = { inner ->
                if (caption.value.isEmpty()) Text(hint, style = AqType.callout, color = Aq.muted)
                inner()
            },
        )
        AqIconButton(AqIcons3.close, "Remove", onCancel, tint = Aq.muted)
        AqIconButton(AqIcons3.send, "Send", onSend, tint = Aq.accentText)
    }
}

/** Recomposition entry of [ThreadComposer] with the arguments [ComposerRestartLambda] captured. */
@Suppress("UNCHECKED_CAST")
internal fun restartComposerGroup(
    host: ThreadHost, replyTo: Message?, replyName: String, editing: Message?, quickReplies: List<*>,
    canSend: Boolean, allowAttach: Boolean, allowVoice: Boolean, onNotice: Function1<*, *>, modifier: Modifier,
    showQuickReplies: Boolean, showMentions: Boolean, mentionCandidates: List<*>, onMention: Function1<*, *>,
    onDraftChange: Function1<*, *>, changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
): Unit {
    // The lambda calls ThreadComposer with the stored arguments cast back to their element and
    // function types, and is then invoked directly with the given composer and force value.
    val content: @Composable () -> Unit = {
        ThreadComposer(host, replyTo, replyName, editing, quickReplies as List<QuickReply>, canSend, allowAttach, allowVoice,
            onNotice as (String) -> Unit, modifier, showQuickReplies, showMentions, mentionCandidates as List<MemberRef>,
            onMention as (MemberRef) -> Unit, onDraftChange as (String) -> Unit)
    }
    (content as (Composer, Int) -> Unit)(composer, force)
}
