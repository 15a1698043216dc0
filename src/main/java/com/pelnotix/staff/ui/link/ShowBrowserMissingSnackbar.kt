/*
 * Shows the no-browser snackbar, suspending until it closes, and returns its SnackbarResult.
 */
package com.pelnotix.staff.ui.link

import androidx.compose.material3.SnackbarHostState

internal suspend fun showBrowserMissingSnackbar(host: SnackbarHostState) =
    host.showSnackbar("No browser found on this phone.")
