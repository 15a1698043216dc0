/*
 * Shows each string collected from a flow as a snackbar on host, suspending until that snackbar
 * goes away.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class StaffDetailSnackbarCollector(private val host: SnackbarHostState) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        host.showSnackbar(value)
    }
}
