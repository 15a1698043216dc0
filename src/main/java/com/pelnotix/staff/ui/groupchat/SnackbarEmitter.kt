package com.pelnotix.staff.ui.groupchat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted message in the snackbar host. */
internal class SnackbarEmitter(private val snackbar: SnackbarHostState) :
    FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so messages from a collected flow
     * show one after another.
     */
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}
