/*
 * Maps a snake_case JSON object into a StaffDirEntry for the directory.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** A staff member shown in the staff directory. */
data class StaffDirEntry(
    val id: Long,
    val name: String,
    val avatarUrl: String?,
    val online: Boolean,
    val verified: Boolean,
    val role: String,
) {
    companion object {
        /**
         * A blank avatar_url becomes null; a null role falls back to "staff", but a blank role is
         * kept.
         */
        fun from(o: JSONObject) = StaffDirEntry(
            id = o.long("id"),
            name = o.str("name").orEmpty(),
            avatarUrl = o.str("avatar_url")?.takeIf { it.isNotBlank() },
            online = o.bool("online"),
            verified = o.bool("verified"),
            role = o.str("role") ?: "staff",
        )
    }
}
