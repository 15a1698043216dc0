package com.pelnotix.staff.data

import org.json.JSONObject

/** A message search hit: a message plus the chat it matched in. */
data class SearchHit(
    val chat: ChatRef,
    val message: Message,
) {
    companion object {
        /**
         * Missing chat or message objects are parsed as empty ones, so a partial hit never fails.
         */
        fun from(o: JSONObject) = SearchHit(
            chat = ChatRef.from(o.obj("chat") ?: JSONObject()),
            message = v23AnyMessage(o.obj("message") ?: JSONObject(), null),
        )
    }
}
