package com.pelnotix.staff.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Clears the nav-ready flag when the effect leaves composition.
private class NavReadyDisposer(
    private val navReady: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // A re-entered effect then starts from not-ready.
        navReady.value = false
    }
}
