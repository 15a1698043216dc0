package com.pelnotix.staff.data

import org.json.JSONObject

/** One conversation in the groups list. */
data class GroupSummary(
    val id: Long,
    val name: String,
    val avatarUrl: String?,
    val membersCount: Int,
    val privacy: GroupPrivacy,
    val lastMessage: ChatLastMessage?,
    /** The viewer's role in this group, if any. */
    val viewerRole: String?,
    /** The viewer's identity key; null when missing or blank. */
    val viewerKey: String?,
) {
    companion object {
        /**
         * A blank avatar URL or viewer key becomes null, so callers only need to test for null.
         * viewerRole is kept exactly as received, and a missing last_message object gives null.
         */
        fun from(o: JSONObject): GroupSummary = GroupSummary(
            id = o.long("id"),
            name = o.str("name").orEmpty(),
            avatarUrl = o.str("avatar_url")?.ifBlank { null },
            membersCount = o.int("members_count"),
            privacy = GroupPrivacy.from(o.obj("privacy")),
            lastMessage = o.obj("last_message")?.let { ChatLastMessage.from(it) },
            viewerRole = o.str("viewer_role"),
            viewerKey = o.str("viewer_key")?.ifBlank { null },
        )
    }
}
