/*
 * Holds one staff account as an immutable value built from a JSON object. The companion factory
 * reads each key through JSONObject helper calls and supplies a fallback for every field except
 * id, so absent optional keys still produce a usable User.
 */
package com.pelnotix.staff.data

import com.pelnotix.staff.util.Fmt
import org.json.JSONObject

/**
 * Constructor parameters from verified onward have defaults, so direct callers may omit them.
 */
data class User(
    val id: Long,
    val name: String,
    val email: String,
    val role: String,            // "owner" | "admin" | "staff"
    val initials: String,
    val slug: String?,
    val avatarUrl: String?,
    val online: Boolean,
    val manualOnline: Boolean,
    val canEditWelcome: Boolean,
    val canBroadcast: Boolean,
    val verified: Boolean = false,
    val canChangeSlug: Boolean = true,
    val ratingAvg: Double? = null,
    val ratingCount: Int = 0,
    val slugNextChangeAt: String? = null,
    val teams: List<GroupRef> = emptyList(),
    val canCreateGroups: Boolean = true,
    val canCall: Boolean = false
) {
    /**
     * The role match is exact and case-sensitive, so "Owner" would make both flags false; at most
     * one of the two can be true.
     */
    val isOwner: Boolean get() = role == "owner"
    val isAdmin: Boolean get() = role == "admin"

    companion object {
        /**
         * A missing name becomes "", and missing initials are derived from that name. Role falls
         * back to "staff". The online, manual_online, can_edit_welcome, can_change_slug and
         * can_create_groups flags default to true, while can_broadcast, verified and can_call
         * default to false.
         */
        fun from(o: JSONObject) = User(
            id = o.long("id"),
            name = o.str("name") ?: "",
            email = o.str("email") ?: "",
            role = o.str("role") ?: "staff",
            initials = o.str("initials") ?: Fmt.initials(o.str("name") ?: ""),
            slug = o.str("slug"),
            avatarUrl = o.str("avatar_url"),
            online = o.bool("online", true),
            manualOnline = o.bool("manual_online", true),
            canEditWelcome = o.bool("can_edit_welcome", true),
            canBroadcast = o.bool("can_broadcast", false),
            verified = o.bool("verified", false),
            canChangeSlug = o.bool("can_change_slug", true),
            ratingAvg = o.doubleOrNull("rating_avg"),
            ratingCount = o.int("rating_count", 0),
            slugNextChangeAt = o.str("slug_next_change_at"),
            teams = o.arr("teams").mapObjects { GroupRef.from(it) },
            canCreateGroups = o.bool("can_create_groups", true),
            canCall = o.bool("can_call", false),
        )
    }
}
