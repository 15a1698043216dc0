package com.pelnotix.staff.data

import org.json.JSONObject

/** A starred message together with the chat it belongs to. */
data class StarItem(val starredAt: String, val chat: ChatRef, val message: Message) {
    companion object {
        /**
         * Absent chat or message objects are parsed from empty objects; a null starred_at becomes
         * an empty string.
         */
        fun from(o: JSONObject) = StarItem(
            starredAt = o.str("starred_at") ?: "",
            chat = ChatRef.from(o.obj("chat") ?: JSONObject()),
            message = v23AnyMessage(o.obj("message") ?: JSONObject(), null),
        )
    }
}
