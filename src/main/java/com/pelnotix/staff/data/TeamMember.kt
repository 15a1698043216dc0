/*
 * Parses one team member from JSON, as Team.from does for each members entry, keeping online
 * state, verification and rating.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class TeamMember(
    val id: Long,
    val name: String,
    val avatarUrl: String?,
    val online: Boolean,
    val verified: Boolean,
    val ratingAvg: Double?,
    val ratingCount: Int
) {
    companion object {
        /**
         * Only name gets a fallback (an empty string); avatarUrl and ratingAvg may stay null.
         */
        fun from(o: JSONObject) = TeamMember(
            id = o.long("id"),
            name = o.str("name") ?: "",
            avatarUrl = o.str("avatar_url"),
            online = o.bool("online"),
            verified = o.bool("verified"),
            ratingAvg = o.doubleOrNull("rating_avg"),
            ratingCount = o.int("rating_count")
        )
    }
}
