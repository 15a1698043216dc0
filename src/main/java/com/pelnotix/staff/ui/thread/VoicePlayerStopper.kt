/*
 * A DisposableEffect result that stops the app's shared voice player when it is disposed.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.runtime.DisposableEffectResult

import com.pelnotix.staff.App

class VoicePlayerStopper(private val app: App) : DisposableEffectResult {
    override fun dispose() { app.voicePlayer.stop() }
}
