/*
 * Lazy list row for an empty member list, choosing its headline and hint from the search query and
 * the current tab.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

private class GroupMemberEmptyStateItem(
    private val query: String,
    private val state: State<GroupMemberAddState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        AqEmptyState(
            AqIllustration.EmptySearch,
            when {
                query.isNotEmpty() -> "Nobody matches \u201c$query\u201d"
                state.value.tab == "staff" -> "No team members yet"
                else -> "No customers yet"
            },
            if (query.isNotEmpty()) "Try another name."
            else "Share your chat link to get customers, then add them here.",
            Modifier.padding(top = 24.dp),
        )
    }
}
