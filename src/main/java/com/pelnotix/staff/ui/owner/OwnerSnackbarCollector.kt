package com.pelnotix.staff.ui.owner

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted message as a snackbar. */
internal class OwnerSnackbarCollector(private val host: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until dismissed, so messages appear one at a time.
        host.showSnackbar(value)
    }
}
