/*
 * Parses one page of the chat list from JSON into pinned chats, regular chats, a paging cursor and
 * counters.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class ChatPage(
    val pinned: List<ChatItem>,
    val chats: List<ChatItem>,
    val nextCursor: String?,
    val counters: ChatCounters
) {
    companion object {
        /**
         * Null results of ChatItem.from are dropped, and a blank next_cursor becomes null.
         */
        fun from(o: JSONObject) = ChatPage(
            pinned = o.arr("pinned").mapObjects(ChatItem::from).filterNotNull(),
            chats = o.arr("chats").mapObjects(ChatItem::from).filterNotNull(),
            nextCursor = o.str("next_cursor")?.ifBlank { null },
            counters = ChatCounters.from(o.obj("counters"))
        )
    }
}
