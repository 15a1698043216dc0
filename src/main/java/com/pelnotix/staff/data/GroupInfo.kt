/*
 * Builds one group snapshot from a server JSON object. Nested privacy, admin and last-message
 * objects go to their own parsers. Blank description and avatar values become null, and the sort
 * key falls back through the timestamps.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * A group conversation as returned by the server, parsed from its JSON payload.
 */
data class GroupInfo(
    val id: Long,
    val name: String,
    val description: String?,
    val avatarUrl: String?,
    val createdAt: String,
    val privacy: GroupPrivacy,
    val privacyVersion: Int,
    val membersCount: Int,
    val adminsCount: Int,
    val staffCount: Int,
    val onlineStaff: Int,
    val admins: List<MemberRef>,
    val creatorName: String?,
    val lastMessage: ChatLastMessage?,
    val lastMessageAt: String?,
    val sortAt: String,
    val deleted: Boolean,
    val createdById: Long?,
    // Null when the payload does not include them
    val customersCount: Int?,
    val pendingRequests: Int?,
) {
    companion object {
        /**
         * A missing privacy object reaches GroupPrivacy.from as null, which then applies its own
         * defaults. Counts without a fallback are read as required fields, while customers_count
         * and pending_requests stay nullable.
         */
        fun from(o: JSONObject): GroupInfo {
            // If created_at is missing, this becomes an empty string. With sort_at and
            // last_message_at also absent, sortAt ends up empty too.
            val createdAt = o.str("created_at").orEmpty()
            // This is read once and reused for sortAt. For example, if sort_at is absent and
            // last_message_at is set, sortAt equals this value.
            val lastMessageAt = o.str("last_message_at")
            return GroupInfo(
                id = o.long("id"),
                name = o.str("name").orEmpty(),
                description = o.str("description")?.takeIf { it.isNotBlank() },
                avatarUrl = o.str("avatar_url")?.takeIf { it.isNotBlank() },
                createdAt = createdAt,
                privacy = GroupPrivacy.from(o.obj("privacy")),
                privacyVersion = o.int("privacy_version", 1),
                membersCount = o.int("members_count"),
                adminsCount = o.int("admins_count"),
                staffCount = o.int("staff_count"),
                onlineStaff = o.int("online_staff"),
                admins = o.arr("admins").mapObjects { MemberRef.from(it) },
                creatorName = o.str("creator_name"),
                lastMessage = o.obj("last_message")?.let { ChatLastMessage.from(it) },
                lastMessageAt = lastMessageAt,
                // Fallback to lastMessageAt then createdAt when sort_at is absent
                sortAt = o.str("sort_at") ?: lastMessageAt ?: createdAt,
                deleted = o.bool("deleted"),
                createdById = o.longOrNull("created_by_id"),
                customersCount = o.intOrNull("customers_count"),
                pendingRequests = o.intOrNull("pending_requests"),
            )
        }
    }
}
