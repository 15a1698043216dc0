package com.pelnotix.staff.data

import org.json.JSONObject

/** Search response: matching chats plus message hits, with an optional cursor for the next page. */
data class SearchPage(
    val chats: List<ChatItem>,
    val hits: List<SearchHit>,
    val nextCursor: String?,
) {
    companion object {
        /**
         * Chats that ChatItem.from returns null for are dropped. A blank next_cursor becomes null,
         * so callers never get an empty cursor.
         */
        fun from(o: JSONObject) = SearchPage(
            chats = o.arr("chats").mapObjects { ChatItem.from(it) }.filterNotNull(),
            hits = o.arr("hits").mapObjects { SearchHit.from(it) },
            nextCursor = o.str("next_cursor")?.ifBlank { null },
        )
    }
}
