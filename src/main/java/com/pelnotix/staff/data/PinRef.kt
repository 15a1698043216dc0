/*
 * Builds a pinned-message reference from a JSON object, filling gaps so that only the sender
 * fields can be null.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** A pinned message. */
data class PinRef(
    val messageId: Long,
    val type: String,
    val preview: String,
    val senderName: String?,
    val senderKey: String?,
    val pinnedAt: String
) {
    companion object {
        /**
         * A missing type defaults to "text", and a missing preview or pinned_at becomes an empty
         * string.
         */
        fun from(o: JSONObject) = PinRef(
            messageId = o.long("message_id"),
            type = o.str("type") ?: "text",
            preview = o.str("preview") ?: "",
            senderName = o.str("sender_name"),
            senderKey = o.str("sender_key"),
            pinnedAt = o.str("pinned_at") ?: ""
        )
    }
}
