/*
 * Reads a chat's last message from JSON into an immutable value, with from filling in defaults for
 * missing text fields: type "text", sender "system", and an empty preview and timestamp.
 */
package com.pelnotix.staff.data

import com.pelnotix.staff.util.Fmt

import org.json.JSONObject

/** The last message of a chat, as shown in previews. */
data class ChatLastMessage(
    val id: Long,
    val type: String,
    val preview: String,
    val senderName: String?,
    val senderKey: String?,
    val from: String,
    val at: String,
    val deleted: Boolean,
) {
    /**
     * Recomputed from at on each access, like ChatItem.sortMs.
     */
    val atMs: Long get() = Fmt.parseIso(at)

    companion object {
        fun from(o: JSONObject) = ChatLastMessage(
            id = long(o, "id"),
            type = str(o, "type") ?: "text",
            preview = str(o, "preview") ?: "",
            senderName = str(o, "sender_name"),
            senderKey = str(o, "sender_key"),
            from = str(o, "from") ?: "system",
            at = str(o, "at") ?: "",
            deleted = bool(o, "deleted"),
        )
    }
}
