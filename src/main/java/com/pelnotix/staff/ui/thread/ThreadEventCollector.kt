package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.RtEvent

import kotlinx.coroutines.flow.FlowCollector

/** Forwards raw realtime events into the view model, which applies them. */
internal class ThreadEventCollector(
    private val model: ThreadViewModel,
) : FlowCollector<RtEvent> {
    /**
     * Collection is sequential, so each event is applied in arrival order before the next one is
     * taken.
     */
    override suspend fun emit(value: RtEvent) {
        model.onEvent(value)
    }
}
