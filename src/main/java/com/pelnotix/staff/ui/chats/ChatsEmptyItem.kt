/*
 * Lazy-list item shown when the chat list has nothing to show. On each composition it reads the
 * current ChatsState from stDelegate, and it wires the empty view's buttons to navigation, sharing
 * and view-model calls.
 */
package com.pelnotix.staff.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.main.ChatNav

/**
 * List item that fills the parent's width and shows [ChatsEmpty] centered in it.
 */
internal class ChatsEmptyItem(
    private val canCreateGroups: Boolean,
    private val onShare: () -> Unit,
    private val nav: ChatNav,
    private val vm: ChatsViewModel,
    private val chatPrivate: Boolean,
    private val stDelegate: State<ChatsState>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // scope.run is needed because fillParentMaxWidth is defined only on LazyItemScope; the 420
        // dp minimum height keeps the placeholder tall even when its content is short.
        Box(
            modifier = scope.run { Modifier.fillParentMaxWidth().heightIn(min = 420.dp) },
            contentAlignment = Alignment.Center,
        ) {
            // Retry calls vm.retry and all-chats resets the filter to "all"; create-group passes
            // nav.openNewGroup through without wrapping it.
            ChatsEmpty(
                state = stDelegate.value,
                canCreateGroups = canCreateGroups,
                onShareInvite = onShare,
                onCreateGroup = nav.openNewGroup,
                onRetry = { vm.retry() },
                onAllChats = { vm.setFilter("all") },
                chatPrivateEnabled = chatPrivate,
            )
        }
    }
}
