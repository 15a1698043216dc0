package com.pelnotix.staff.ui.groupchat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each collected message in the group edit screen's snackbar. */
internal class GroupEditSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so messages are shown one at a time.
     */
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}
