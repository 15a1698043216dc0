/*
 * Calls the back callback once for every Unit the flow emits, ignoring the value.
 */
package com.pelnotix.staff.ui.groupchat

import kotlinx.coroutines.flow.FlowCollector

private class BackNavigationCollector(
    private val onBack: () -> Unit,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onBack()
    }
}
