/*
 * Flow collector that shows each emitted string as a snackbar; emit suspends until that snackbar
 * is dismissed.
 */
package com.pelnotix.staff.ui.starred

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarMessageCollector(private val snackbar: SnackbarHostState) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
