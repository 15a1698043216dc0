/*
 * Describes a chat by kind, id, title and optional avatar, parsed from JSON.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class ChatRef(val kind: String, val id: Long, val title: String, val avatarUrl: String?) {
    val isGroup get() = kind == "group"
    companion object {
        /**
         * A missing kind counts as direct, so isGroup is false, and a blank avatar_url becomes
         * null.
         */
        fun from(o: JSONObject) = ChatRef(
            o.str("kind") ?: "direct", o.long("id"),
            o.str("title") ?: "", o.str("avatar_url")?.ifBlank { null }
        )
    }
}
