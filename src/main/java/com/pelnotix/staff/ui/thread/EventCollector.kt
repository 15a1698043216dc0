/*
 * Forwards each real-time event collected from a flow straight to the model's onEvent.
 */
package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.RtEvent
import kotlinx.coroutines.flow.FlowCollector

class EventCollector(private val model: GroupThreadViewModel) : FlowCollector<RtEvent> {
    override suspend fun emit(value: RtEvent) { model.onEvent(value) }
}
