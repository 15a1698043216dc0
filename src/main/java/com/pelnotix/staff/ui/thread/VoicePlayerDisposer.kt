/*
 * Stops the App's voice player when its Compose disposable effect is disposed.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.runtime.DisposableEffectResult
import com.pelnotix.staff.App

private class VoicePlayerDisposer(private val app: App) : DisposableEffectResult {
    override fun dispose() {
        app.voicePlayer.stop()
    }
}
