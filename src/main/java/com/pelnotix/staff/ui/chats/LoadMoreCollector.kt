/*
 * Collector for a near-end signal: each true emission asks the view model for the next page, and
 * false is ignored.
 */
package com.pelnotix.staff.ui.chats

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(private val vm: ChatsViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(nearEnd: Boolean) {
        if (nearEnd) {
            vm.loadMore()
        }
    }
}
