package com.pelnotix.staff.ui.search

import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.data.SearchHit

/** State of the message search: query, pane filter, results and recent queries. */
data class SearchState(
    val query: String = "",
    val filter: String = "all",          // pane filter: "all" | "chats" | "groups"
    val chats: List<ChatItem> = emptyList(),
    val hits: List<SearchHit> = emptyList(),
    val nextCursor: String? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val searched: String = "",
    val error: String? = null,
    val recent: List<String> = emptyList(),
) {
    /** [chats] after the pane's chip. */
    val visibleChats: List<ChatItem>
        get() = when (filter) {
            "chats" -> chats.filterIsInstance<ChatItem.DirectChat>()
            "groups" -> chats.filterIsInstance<ChatItem.GroupChat>()
            else -> chats
        }

    /** [hits] after the pane's chip. */
    val visibleHits: List<SearchHit>
        get() = when (filter) {
            "chats" -> hits.filter { !it.chat.isGroup }
            "groups" -> hits.filter { it.chat.isGroup }
            else -> hits
        }
}
