/*
 * Shows each string a flow emits as a snackbar message.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class GroupInfoSnackbarCollector<T>(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed, so later emissions wait.
        snackbar.showSnackbar(value)
    }
}
