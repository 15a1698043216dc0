package com.pelnotix.staff.data

import org.json.JSONObject

/** A reference to a business, with its active and chat-privacy flags. */
data class BusinessRef(
    val id: Long,
    val name: String,
    val isActive: Boolean = true,
    val chatPrivacy: Boolean = false,
) {
    companion object {
        /**
         * The fallbacks passed for both flags match the constructor defaults: active, with chat
         * privacy off.
         */
        fun from(o: JSONObject) = BusinessRef(
            id = o.long("id"),
            name = o.str("name").orEmpty(),
            isActive = o.bool("is_active", true),
            chatPrivacy = o.bool("chat_privacy", false),
        )
    }
}
