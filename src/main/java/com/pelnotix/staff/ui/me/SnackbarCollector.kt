package com.pelnotix.staff.ui.me

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Flow collector that shows each emitted message on the shared snackbar. */
private class SnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so later messages wait their turn
     * instead of replacing the current one.
     */
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
