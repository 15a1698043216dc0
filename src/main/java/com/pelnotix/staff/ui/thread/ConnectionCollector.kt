package com.pelnotix.staff.ui.thread

import kotlinx.coroutines.flow.FlowCollector

/** On every reconnect: reload the thread, then flush queued messages — in order. */
internal class ConnectionCollector(
    private val model: ThreadViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false emission is ignored; only a reconnect triggers work.
        if (value) {
            model.load(initial = true)
            // The flush is started only after the load call, so queued messages go out after the
            // thread is reloaded.
            model.flushQueue()
        }
    }
}
