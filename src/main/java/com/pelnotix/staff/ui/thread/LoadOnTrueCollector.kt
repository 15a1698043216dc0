/*
 * On each true value, unless the state's gone field is set, calls load with reset and then
 * flushQueue, in that order.
 */
package com.pelnotix.staff.ui.thread

import kotlinx.coroutines.flow.FlowCollector

class LoadOnTrueCollector(private val model: GroupThreadViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && model._state.value.gone == null) {
            model.load(reset = true)
            model.flushQueue()
        }
    }
}
