/*
 * Collects a string flow by showing each value as a snackbar. showSnackbar suspends until the
 * snackbar is dismissed, so messages appear one after another.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarMessageCollector(
    private val host: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) { host.showSnackbar(value) }
}
