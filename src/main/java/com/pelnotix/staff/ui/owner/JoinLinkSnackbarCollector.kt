package com.pelnotix.staff.ui.owner

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

/** Emits each flow value as a snackbar message. */
private class JoinLinkSnackbarCollector(private val host: SnackbarHostState) : FlowCollector<String> {
    /**
     * Suspends until the snackbar is dismissed, so messages appear one at a time.
     */
    override suspend fun emit(message: String) { host.showSnackbar(message) }
}
