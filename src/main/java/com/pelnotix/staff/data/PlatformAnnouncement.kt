/*
 * Maps one JSON announcement object to a PlatformAnnouncement, keeping timestamps as raw strings
 * and dropping empty link text.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * Platform-wide announcement. Blank link fields are treated as absent.
 */
data class PlatformAnnouncement(
    val id: Long,
    val body: String,
    val linkUrl: String?,
    val linkLabel: String?,
    val isActive: Boolean,
    val createdAt: String?,
    val updatedAt: String?
) {
    companion object {
        /**
         * takeIf turns a blank link_url or link_label, such as "  ", into null, so callers need
         * only one absence check; bool gets true as its second argument for is_active.
         */
        fun from(o: JSONObject) = PlatformAnnouncement(
            id = o.long("id"),
            body = o.str("body").orEmpty(),
            linkUrl = o.str("link_url")?.takeIf(String::isNotBlank),
            linkLabel = o.str("link_label")?.takeIf(String::isNotBlank),
            isActive = o.bool("is_active", true),
            createdAt = o.str("created_at"),
            updatedAt = o.str("updated_at")
        )
    }
}
