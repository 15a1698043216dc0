/*
 * Cancels the held recorder when the disposable effect that returned this result is disposed.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.runtime.DisposableEffectResult
import com.pelnotix.staff.media.VoiceRecorder

internal class RecorderDisposer(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
