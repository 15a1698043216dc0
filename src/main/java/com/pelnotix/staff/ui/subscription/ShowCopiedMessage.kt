/*
 * Shows a "Copied" snackbar on the given host and suspends until it is dismissed.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.material3.SnackbarHostState

private suspend fun showCopiedMessage(host: SnackbarHostState) {
    host.showSnackbar("Copied")
}
