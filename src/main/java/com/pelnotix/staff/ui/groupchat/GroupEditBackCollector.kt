package com.pelnotix.staff.ui.groupchat

import kotlinx.coroutines.flow.FlowCollector

/** Navigates back on each collected event. */
internal class GroupEditBackCollector(private val onBack: () -> Unit) : FlowCollector<Unit> {
    /**
     * The Unit value carries nothing. Every emission navigates back.
     */
    override suspend fun emit(value: Unit) { onBack() }
}
