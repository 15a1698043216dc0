package com.pelnotix.staff.ui.me

import androidx.compose.material3.SnackbarHostState

/** Shows the "copied" confirmation on the shared snackbar. */
internal class CopiedSnackbar(private val snackbar: SnackbarHostState) {
    /**
     * Suspends until the snackbar is dismissed, so call it from a coroutine that can wait.
     */
    suspend fun show() {
        snackbar.showSnackbar("Copied. Paste it into a message to your support contact.")
    }
}
