/*
 * Shows each string a flow emits as a snackbar; because showSnackbar suspends until dismissal,
 * messages appear one after another.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
