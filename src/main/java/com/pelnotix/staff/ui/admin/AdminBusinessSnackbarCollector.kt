package com.pelnotix.staff.ui.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

// Shows each emitted message as a snackbar.
internal class AdminBusinessSnackbarCollector(private val host: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed, so messages show one at a time.
        host.showSnackbar(value)
    }
}
