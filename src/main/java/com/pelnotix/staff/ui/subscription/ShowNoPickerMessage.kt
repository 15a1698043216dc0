/*
 * Shows a snackbar saying that no installed app can pick a photo.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.material3.SnackbarHostState

private suspend fun showNoPickerMessage(host: SnackbarHostState) {
    host.showSnackbar("No app on this phone can pick a photo.")
}
