/*
 * Lazy list row that shows the list's load error under a fixed title, with retry wired to the view
 * model.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class GroupMemberListErrorItem(
    private val listError: String,
    private val vm: GroupMemberAddViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        GroupInfoErrorState(
            message = listError,
            onRetry = vm::retry,
            title = "Could not load this list",
        )
    }
}
