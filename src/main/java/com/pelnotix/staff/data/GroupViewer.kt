/*
 * Builds the viewer's state for one group from a JSON object, mapping each snake_case key onto a
 * field and passing the nested "can" object to GroupCan.from for the permission flags. Blank key
 * and prev_key strings are turned into null, so callers only need a null check to tell whether a
 * key is present.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Viewer-specific state of a group. */
data class GroupViewer(
    val groupId: Long,
    val isMember: Boolean,
    val key: String?,
    val role: String?,
    val isCreator: Boolean,
    val isOwner: Boolean,
    val unread: Int,
    val lastReadMessageId: Long,
    val visibleFromMessageId: Long,
    val joinedAt: String?,
    val muted: Boolean,
    val mutedUntil: String?,
    val pinned: Boolean,
    val can: GroupCan,
    val pendingRequests: Int,
    /** The previous group key, or null when absent or blank. */
    val prevKey: String? = null,
) {
    /**
     * Recomputed from role on each access. It is true only for the exact, case-sensitive string
     * "admin", so a null role or "Admin" gives false, and being owner or creator does not make it
     * true.
     */
    val isAdmin: Boolean get() = role == "admin"

    companion object {
        fun from(o: JSONObject) = GroupViewer(
            groupId = o.long("group_id"),
            isMember = o.bool("is_member"),
            key = o.str("key")?.takeIf { it.isNotBlank() },
            role = o.str("role"),
            isCreator = o.bool("is_creator"),
            isOwner = o.bool("is_owner"),
            unread = o.int("unread"),
            lastReadMessageId = o.long("last_read_message_id"),
            visibleFromMessageId = o.long("visible_from_message_id"),
            joinedAt = o.str("joined_at"),
            muted = o.bool("muted"),
            mutedUntil = o.str("muted_until"),
            pinned = o.bool("pinned"),
            can = GroupCan.from(o.obj("can")),
            pendingRequests = o.int("pending_requests"),
            prevKey = o.str("prev_key")?.takeIf { it.isNotBlank() },
        )
    }
}
