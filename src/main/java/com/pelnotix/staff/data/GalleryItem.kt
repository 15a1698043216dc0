package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * One row in the gallery. `kind` falls back to "media" and `type` to "text"; `media` is
 * only present when the JSON carries a media object, and `url`/`host` may be absent.
 */
data class GalleryItem(
    val messageId: Long,
    val kind: String,
    val type: String,
    val createdAt: String,
    val senderName: String?,
    val senderKey: String?,
    val media: Media?,
    val url: String?,
    val host: String?,
    val preview: String,
) {
    companion object {
        /**
         * createdAt and preview fall back to empty strings, so they are never null. Media.from
         * runs only when obj returns a non-null media object.
         */
        fun from(o: JSONObject) = GalleryItem(
            messageId = long(o, "message_id"), kind = str(o, "kind") ?: "media",
            type = str(o, "type") ?: "text", createdAt = str(o, "created_at") ?: "",
            senderName = str(o, "sender_name"), senderKey = str(o, "sender_key"),
            media = obj(o, "media")?.let { Media.from(it) },
            url = str(o, "url"), host = str(o, "host"), preview = str(o, "preview") ?: "",
        )
    }
}
