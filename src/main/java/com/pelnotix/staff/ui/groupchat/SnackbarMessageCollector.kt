/*
 * Turns each string a flow emits into a snackbar on the given host.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed, so later messages wait their
        // turn.
        snackbar.showSnackbar(value)
    }
}
