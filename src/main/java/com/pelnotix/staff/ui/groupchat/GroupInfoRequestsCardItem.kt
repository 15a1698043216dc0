/*
 * Wraps the pending join-request card as a lazy-list item, passing it the state's pending requests
 * and the open-requests callback.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Pending join-request card item.
 */
internal class GroupInfoRequestsCardItem(
    private val st: GroupInfoState,
    private val onRequests: () -> Unit,
    private val intro: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(item: LazyItemScope) {
        // Reads st.pendingRequests on each call, not once at construction.
        GroupInfoRequestsCard(st.pendingRequests, onRequests, groupInfoEnter(5, intro))
    }
}
