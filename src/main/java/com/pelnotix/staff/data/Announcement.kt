/*
 * Builds an Announcement from a JSON object, mapping its snake_case keys onto properties.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** An announcement with its author and creation time. */
data class Announcement(
    val id: Long,
    val title: String,
    val body: String,
    val imageUrl: String?,
    val createdByName: String?,
    val createdAt: String,
) {
    companion object {
        /**
         * Missing title, body and creation time become empty strings, whereas image URL and author
         * name stay null when absent.
         */
        fun from(o: JSONObject): Announcement = Announcement(
            id = o.long("id"),
            title = o.str("title") ?: "",
            body = o.str("body") ?: "",
            imageUrl = o.str("image_url"),
            createdByName = o.str("created_by_name"),
            createdAt = o.str("created_at") ?: "",
        )
    }
}
