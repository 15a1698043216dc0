package com.pelnotix.staff.ui

import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.ui.updates.UpdateViewModel
import kotlinx.coroutines.flow.FlowCollector

// A live "release.published" event makes the app re-check for updates on its own.
internal class UpdateEventCollector(
    private val updateVm: UpdateViewModel,
) : FlowCollector<RtEvent> {
    override suspend fun emit(value: RtEvent) {
        // Every other event type is ignored, and each published event triggers another check.
        if (value.type == "release.published") {
            updateVm.check(true)
        }
    }
}
