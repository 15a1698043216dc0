/*
 * Shows each string a flow emits as a snackbar; emit suspends until that snackbar is dismissed.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SubscriptionSnackbarCollector(private val host: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) { host.showSnackbar(value) }
}
