package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * A customer as read from JSON; name, nickname and most other fields may be null.
 * [displayName] falls back to nickname, then name, then "Guest".
 */
data class Customer(
    val id: Long,
    val uuid: String,
    val name: String?,
    val nickname: String?,
    val displayName: String,
    val countryCode: String?,
    val countryName: String?,
    val email: String?,
    val isRegistered: Boolean,
    val online: Boolean,
    val lastSeenAt: String?,
    val blocked: Boolean,
    val note: String?,
    val staffId: Long,
    val avatarUrl: String? = null,
    val groups: List<GroupRef> = emptyList(),
    /** Visitor push status; null when missing or blank. */
    val pushState: String? = null,
    /** Push platform; null when missing or blank. */
    val pushPlatform: String? = null,
    /**
     * Notification bucket from [CallFormat.notificationsOf], derived from the
     * raw notifications value and push_state.
     */
    val notifications: String = "unknown",
) {
    /**
     * A blank name and nickname make a guest even when display_name is set, so isGuest can be true
     * while displayName shows a real name.
     */
    val isGuest: Boolean get() = name.isNullOrBlank() && nickname.isNullOrBlank()

    /**
     * The country name, or an empty string when it is missing or blank.
     */
    val location: String
        get() = listOfNotNull(countryName?.takeIf { it.isNotBlank() }).joinToString(", ")

    companion object {
        // notificationsOf gets the push_state value directly rather than pushState, so a blank
        // value is not turned into null first. A missing uuid becomes an empty string.
        fun from(o: JSONObject) = Customer(
            id = o.long("id"),
            uuid = o.str("uuid").orEmpty(),
            name = o.str("name"),
            nickname = o.str("nickname"),
            displayName = o.str("display_name")
                ?: o.str("nickname")
                ?: o.str("name")
                ?: "Guest",
            countryCode = o.str("country_code"),
            countryName = o.str("country_name"),
            email = o.str("email"),
            isRegistered = o.bool("is_registered"),
            online = o.bool("online"),
            lastSeenAt = o.str("last_seen_at"),
            blocked = o.bool("blocked"),
            note = o.str("note"),
            staffId = o.long("staff_id"),
            avatarUrl = o.str("avatar_url"),
            groups = o.arr("groups").mapObjects { GroupRef.from(it) },
            pushState = o.str("push_state")?.ifBlank { null },
            pushPlatform = o.str("push_platform")?.ifBlank { null },
            notifications = CallFormat.notificationsOf(o.str("notifications"), o.str("push_state")),
        )
    }
}
