package com.pelnotix.staff.ui.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each collected message in the screen's snackbar host. */
internal class AdminReleasesSnackbarCollector(private val host: SnackbarHostState) : FlowCollector<String> {

    /**
     * showSnackbar suspends until the snackbar is dismissed, so later messages wait their turn.
     */
    override suspend fun emit(value: String) {
        host.showSnackbar(value)
    }
}
