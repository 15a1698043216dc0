/*
 * Parses a reference to a replied-to message from JSON, defaulting type to text.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class ReplyRef(
    val id: Long,
    val type: String,
    val preview: String,
    val senderName: String,
    // Sender of the replied-to message; optional.
    val senderKey: String? = null,
    val deleted: Boolean = false,
) {
    companion object {
        fun from(o: JSONObject) = ReplyRef(
            id = o.long("id"),
            type = o.str("type") ?: "text",
            preview = o.str("preview") ?: "",
            senderName = o.str("sender_name") ?: "",
            senderKey = o.str("sender_key"),
            deleted = o.bool("deleted"),
        )
    }
}
