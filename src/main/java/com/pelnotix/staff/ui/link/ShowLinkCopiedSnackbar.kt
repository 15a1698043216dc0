/*
 * Shows the copy confirmation snackbar, suspending until it closes, and returns its
 * SnackbarResult.
 */
package com.pelnotix.staff.ui.link

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLinkCopiedSnackbar(host: SnackbarHostState) =
    host.showSnackbar("Link copied")
