/*
 * Suspends the caller until the fixed "Link copied" snackbar on the given host is dismissed.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.material3.SnackbarHostState

/** shows the "Link copied" snackbar. */
private class CopyLinkNotice(private val snackbar: SnackbarHostState) {
    suspend fun show() {
        snackbar.showSnackbar("Link copied")
    }
}
