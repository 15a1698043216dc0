/*
 * Renders a starred group's chat header with its starred-item count and a tap action that opens
 * that chat.
 */
package com.pelnotix.staff.ui.starred

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelnotix.staff.ui.main.ChatNav

/** Chat-group header item; tap opens that chat. */
private class StarredChatItem(
    private val group: StarredGroup,
    private val nav: ChatNav,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val chat = group.chat
        val size = group.items.size
        // Remembered per group and nav so the lambda stays stable across recompositions; group
        // chats open via openGroup and others via openDirect, both passing 0L.
        val onOpen =
            remember(group, nav) {
                { if (group.chat.isGroup) nav.openGroup(group.chat.id, 0L) else nav.openDirect(group.chat.id, 0L) }
            }
        StarredChatHeader(chat, size, onOpen)
    }
}
