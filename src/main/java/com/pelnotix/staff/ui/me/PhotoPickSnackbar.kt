package com.pelnotix.staff.ui.me

import androidx.compose.material3.SnackbarHostState

/** Shown when no app on the device can pick a photo. */
suspend fun SnackbarHostState.showNoPhotoAppSnackbar() {
    // Suspends until dismissed, so the calling coroutine waits here.
    showSnackbar(message = "No app on this phone can pick a photo.")
}
