package com.pelnotix.staff.ui

import androidx.compose.material3.SnackbarHostState

// Shows the text as a snackbar with the default options (no action, short duration).
internal suspend fun showNotice(notices: SnackbarHostState, text: String) {
    // This suspends until the snackbar is dismissed, so the caller waits.
    notices.showSnackbar(text)
}
