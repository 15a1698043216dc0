package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.RtEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for live group events. Errors thrown while handling an event are ignored;
 * cancellation is passed on.
 */
internal class RealtimeCollector(
    private val viewModel: GroupInfoViewModel,
) : FlowCollector<RtEvent> {
    override suspend fun emit(value: RtEvent) {
        try {
            viewModel.onEvent(value)
        } catch (e: CancellationException) {
            // Must precede the Exception catch: CancellationException is an Exception, so
            // swallowing it would keep collecting after cancellation.
            throw e
        } catch (_: Exception) {
            // errors from a single event are ignored
        }
    }
}
