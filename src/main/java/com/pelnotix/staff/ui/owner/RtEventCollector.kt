package com.pelnotix.staff.ui.owner

import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.data.RtEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * A subscription/staff request event just needs the staff list and tab
 * counts to be fresh; refetch them, debounced 900ms so a burst of events
 * collapses into one call.
 */
private class RtEventCollector(
    private val model: OwnerSubscriptionViewModel,
) : FlowCollector<RtEvent> {

    override suspend fun emit(event: RtEvent) {
        val relevant = when (event.type) {
            "subscription.request",
            "subscription.request_handled",
            "staff.request_handled",
            -> true
            else -> false
        }
        // Other event types return before touching quietJob, so they neither trigger nor postpone
        // a pending refetch.
        if (!relevant) return
        // Each relevant event restarts the 900ms wait, so a burst ends in one fetch, 900ms after
        // its last event.
        model.quietJob?.cancel()
        model.quietJob = model.viewModelScope.launch {
            delay(900L)
            model.fetchStaffAndCounts()
        }
    }
}
