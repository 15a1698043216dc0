/*
 * Turns one chat-list JSON object into a typed row, choosing the direct or group variant by its
 * "kind" field. The companion from reads the shared fields the same way for both variants. Key, id
 * and title fall back to the nested conversation or group when the top-level values are absent,
 * non-positive or blank. Unknown kinds and direct rows lacking a conversation object yield null,
 * so callers must drop null rows.
 */
package com.pelnotix.staff.data

import com.pelnotix.staff.util.Fmt

import org.json.JSONObject

/**
 * A chat-list row: either a direct conversation or a group.
 */
sealed class ChatItem {
    abstract val key: String        // from JSON, else "d<id>" / "g<id>"
    abstract val id: Long           // conversation id / group id
    abstract val title: String
    abstract val avatarUrl: String?
    abstract val sortAt: String
    abstract val pinned: Boolean
    abstract val muted: Boolean
    abstract val mutedUntil: String?
    abstract val unread: Int

    /**
     * Reparsed from sortAt on every access, not stored.
     */
    val sortMs: Long get() = Fmt.parseIso(sortAt)

    data class DirectChat(
        override val key: String,
        override val id: Long,
        override val title: String,
        override val avatarUrl: String?,
        override val sortAt: String,
        override val pinned: Boolean,
        override val muted: Boolean,
        override val mutedUntil: String?,
        override val unread: Int,
        val conversation: Conversation,
    ) : ChatItem()

    data class GroupChat(
        override val key: String,
        override val id: Long,
        override val title: String,
        override val avatarUrl: String?,
        override val sortAt: String,
        override val pinned: Boolean,
        override val muted: Boolean,
        override val mutedUntil: String?,
        override val unread: Int,
        val group: GroupSummary,
    ) : ChatItem()

    companion object {
        // Any kind other than "direct" or "group", including an absent one, returns null.
        fun from(o: JSONObject): ChatItem? = when (str(o, "kind")) {
            "direct" -> {
                // Without the conversation there is no fallback id and no customer display name
                // for the title, so the row is dropped through an early null return.
                val conv = obj(o, "conversation")?.let { Conversation.from(it) } ?: return null
                // A top-level id of zero or below counts as missing: with id 0 and conversation id
                // 42, an absent key becomes "d42" and id becomes 42.
                val cid = long(o, "id")
                val mu = str(o, "muted_until")
                DirectChat(
                    key = str(o, "key") ?: ("d" + (if (cid > 0) cid else conv.id)),
                    id = if (cid > 0) cid else conv.id,
                    title = (str(o, "title") ?: "").takeIf { it.isNotBlank() } ?: conv.customer.displayName,
                    avatarUrl = str(o, "avatar_url")?.takeIf { it.isNotBlank() },
                    sortAt = str(o, "sort_at") ?: "",
                    pinned = bool(o, "pinned"),
                    muted = bool(o, "muted"),
                    mutedUntil = mu,
                    unread = int(o, "unread"),
                    conversation = conv,
                )
            }
            "group" -> {
                val gid = long(o, "id")
                // Unlike a direct row, a group row survives a missing group object: a minimal
                // summary is built from the row's own id, title and avatar.
                val g = obj(o, "group")?.let { GroupSummary.from(it) }
                    ?: GroupSummary(
                        gid,
                        str(o, "title") ?: "",
                        str(o, "avatar_url")?.takeIf { it.isNotBlank() },
                        0,
                        GroupPrivacy.from(null),
                        null,
                        null,
                        null,
                    )
                val mu = str(o, "muted_until")
                // With that fallback summary, the group name is the row's own title, so a blank
                // title stays blank.
                GroupChat(
                    key = str(o, "key") ?: ("g" + (if (gid > 0) gid else g.id)),
                    id = if (gid > 0) gid else g.id,
                    title = (str(o, "title") ?: "").takeIf { it.isNotBlank() } ?: g.name,
                    avatarUrl = str(o, "avatar_url")?.takeIf { it.isNotBlank() },
                    sortAt = str(o, "sort_at") ?: "",
                    pinned = bool(o, "pinned"),
                    muted = bool(o, "muted"),
                    mutedUntil = mu,
                    unread = int(o, "unread"),
                    group = g,
                )
            }
            else -> null
        }
    }
}
