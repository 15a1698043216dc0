/*
 * Maps one staff JSON object onto Staff, reading snake_case keys such as avatar_url and
 * rating_avg; a missing name becomes an empty string, and verified and rating_count default to
 * false and 0.
 */
package com.pelnotix.staff.data

import com.pelnotix.staff.util.Fmt
import org.json.JSONObject

/**
 * Staff member; initials fall back to ones derived from the name.
 */
data class Staff(
    val id: Long,
    val name: String,
    val initials: String,
    val slug: String?,
    val avatarUrl: String?,
    val online: Boolean,
    val lastSeenAt: String? = null,
    val verified: Boolean = false,
    val ratingAvg: Double? = null,
    val ratingCount: Int = 0,
) {
    companion object {
        /**
         * When initials is absent, Fmt.initials receives the name, or an empty string if name is
         * absent too.
         */
        fun from(o: JSONObject) = Staff(
            id = o.long("id"),
            name = o.str("name").orEmpty(),
            initials = o.str("initials") ?: Fmt.initials(o.str("name").orEmpty()),
            slug = o.str("slug"),
            avatarUrl = o.str("avatar_url"),
            online = o.bool("online"),
            lastSeenAt = o.str("last_seen_at"),
            verified = o.bool("verified", false),
            ratingAvg = o.doubleOrNull("rating_avg"),
            ratingCount = o.int("rating_count", 0),
        )
    }
}
