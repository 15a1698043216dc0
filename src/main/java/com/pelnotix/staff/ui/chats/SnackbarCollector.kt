/*
 * Collector that shows each emitted message as a snackbar; because showSnackbar suspends until the
 * snackbar is dismissed, messages appear one after another.
 */
package com.pelnotix.staff.ui.chats

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(message: String) {
        snackbar.showSnackbar(message)
    }
}
