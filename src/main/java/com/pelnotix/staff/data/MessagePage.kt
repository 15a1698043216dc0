/*
 * Parses one conversation page from JSON: each messages entry becomes a Message, alongside the
 * has_more and has_more_after flags.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** One conversation page: [messages] + pagination flags. */
data class MessagePage(
    val messages: List<Message>,
    val hasMore: Boolean,
    val hasMoreAfter: Boolean,
) {
    companion object {
        /**
         * myKey reaches only group messages, through v23AnyMessage.
         */
        fun from(o: JSONObject, myKey: String? = null): MessagePage =
            MessagePage(
                messages = o.arr("messages").mapObjects { v23AnyMessage(it, myKey) },
                hasMore = o.bool("has_more"),
                hasMoreAfter = o.bool("has_more_after"),
            )
    }
}
