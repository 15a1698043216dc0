package com.pelnotix.staff.ui.subscription

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each collected message as a snackbar. */
internal class SnackbarEmitter(private val host: SnackbarHostState) : FlowCollector<String> {
    /**
     * Suspends until each snackbar is dismissed, so collected messages show one after another.
     */
    override suspend fun emit(value: String) {
        host.showSnackbar(value)
    }
}
