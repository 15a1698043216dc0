package com.pelnotix.staff.ui.me

import androidx.compose.material3.SnackbarHostState

/** Confirms the saved links; a count of zero means every link was removed. */
suspend fun SnackbarHostState.showLinksSnackbar(linkCount: Int) {
    // Suspends until the snackbar is dismissed or times out, so the caller waits here.
    showSnackbar(
        message = if (linkCount == 0) {
            "Links removed."
        } else {
            "Links saved. Customers see them on your chat page."
        },
    )
}
