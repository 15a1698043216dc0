package com.pelnotix.staff.ui.reviews

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Shows each emitted text in the snackbar host, dismissing the one currently shown. */
internal class ReviewsToastsCollector(
    private val host: SnackbarHostState,
    private val scope: CoroutineScope,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Dismissing first stops the new text from queueing behind the current one.
        host.currentSnackbarData?.dismiss()
        // showSnackbar suspends until dismissed, so launching keeps emit from blocking the flow.
        scope.launch { host.showSnackbar(value) }
    }
}
