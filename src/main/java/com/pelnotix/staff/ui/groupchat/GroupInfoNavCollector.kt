package com.pelnotix.staff.ui.groupchat

import androidx.compose.runtime.State

import com.pelnotix.staff.ui.main.ChatNav

import kotlinx.coroutines.flow.FlowCollector

internal class GroupInfoNavCollector<T>(
    private val nav: ChatNav,
    private val wasMember: State<Boolean>,
) : FlowCollector<String> {
    /**
     * Any emitted string triggers navigation and its text is ignored. wasMember is read at emit
     * time.
     */
    override suspend fun emit(value: String) {
        nav.back()
        // A former member also leaves the chat screen behind this one.
        if (wasMember.value) nav.back()
    }
}
