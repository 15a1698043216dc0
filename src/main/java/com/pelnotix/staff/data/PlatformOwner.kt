/*
 * Maps one JSON object to a platform owner. A missing name or email becomes an empty string, while
 * the avatar URL and last-active time stay nullable.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** One platform owner. */
data class PlatformOwner(
    val id: Long,
    val name: String,
    val email: String,
    val avatarUrl: String?,
    val lastActiveAt: String?,
) {
    companion object {
        fun from(o: JSONObject) = PlatformOwner(
            id = o.long("id"),
            name = o.str("name").orEmpty(),
            email = o.str("email").orEmpty(),
            avatarUrl = o.str("avatar_url"),
            lastActiveAt = o.str("last_active_at"),
        )
    }
}
