package com.pelnotix.staff.call

import android.webkit.JavascriptInterface

/**
 * JS interface the call page uses to drive the native call chrome.
 * `@JavascriptInterface` methods run on a background thread, so every call hops to
 * the UI thread before touching a view/window.
 *
 * Every entry point re-checks [CallActivity.bridgeAllowed] and is a no-op (or answers
 * with an empty string) otherwise.
 */
class CallBridge(private val host: CallActivity) {

    @JavascriptInterface
    fun setSpeaker(on: Boolean) {
        // bridgeAllowed is checked on the JS thread before posting; it is not checked again on the
        // UI thread.
        if (!host.bridgeAllowed()) return
        host.runOnUiThread { host.bridgeSetSpeaker(on) }
    }

    @JavascriptInterface
    fun setProximity(on: Boolean) {
        if (!host.bridgeAllowed()) return
        host.runOnUiThread { host.bridgeSetProximity(on) }
    }

    @JavascriptInterface
    fun onPhase(phase: String) {
        if (!host.bridgeAllowed()) return
        // Normalized before the hop, for example " Ringing " becomes "ringing", so the host only
        // sees trimmed lowercase phases.
        val normalized = phase.trim().lowercase()
        host.runOnUiThread { host.bridgeOnPhase(normalized) }
    }

    @JavascriptInterface
    fun close() {
        if (!host.bridgeAllowed()) return
        host.runOnUiThread { host.bridgeClose() }
    }

    @JavascriptInterface
    fun platform(): String = if (host.bridgeAllowed()) "android" else ""
}
