/*
 * Renders the chats that match a search as a horizontally scrolling strip placed inside one item
 * of the outer lazy list. Each tile is given the current query from the shared search state, and
 * tapping a tile passes that chat to openChat.
 */
package com.pelnotix.staff.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.ChatItem

/**
 * Horizontal strip of matching chats, keyed by each chat's `key` so tiles keep
 * their identity when the result list changes.
 */
internal class SearchChatsRow(
    private val chats: List<ChatItem>,
    private val st: State<SearchState>,
    private val openChat: (ChatItem) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(end = 8.dp),
        ) {
            // Duplicate chat keys make the lazy row throw, so each chat's key must be unique. A
            // null content type puts every tile into one reuse pool.
            items(chats.size, key = { chats[it].key }, contentType = { null }) { idx ->
                val chat = chats[idx]
                // Reading st.value during composition makes the tiles recompose whenever the
                // searched query changes.
                SearchChatTile(chat, st.value.searched, { openChat(chat) })
            }
        }
    }
}
