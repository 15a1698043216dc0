/*
 * Models a chat message and builds it from two JSON shapes, one for direct conversations and one
 * for group chats. Getters derive ownership, group membership, system status and local send state
 * from the stored fields. For group messages, ownership and each reaction's mine flag come from
 * comparing member keys with the caller's key; the direct parser reads them from the JSON instead.
 * withPrevKey can later mark more messages as mine under an earlier key without parsing again.
 */
package com.pelnotix.staff.data

import com.pelnotix.staff.util.Fmt
import org.json.JSONObject

/** A chat message. `id < 0` means it's an optimistic local message. */
data class Message(
    val id: Long,
    val conversationId: Long,
    val clientUid: String?,
    val senderType: String,
    val senderId: Long?,
    val senderName: String,
    val type: String,
    val body: String?,
    val media: Media?,
    val replyTo: ReplyRef?,
    val reactions: List<Reaction>,
    val status: String,
    val isWelcome: Boolean,
    val isAuto: Boolean,
    val createdAt: String,
    val localPath: String? = null,
    val editedAt: String? = null,
    val deleted: Boolean = false,
    val deletedBy: String? = null,
    val forwarded: Boolean = false,
    val pinned: Boolean = false,
    val starred: Boolean? = null,    // null = not reported
    // ── group fields ──
    val groupId: Long = 0,
    val sender: MemberRef? = null,
    val mineFlag: Boolean? = null,   // overrides the senderType check in isMine
    val system: SystemInfo? = null,
    val mentions: List<String> = emptyList(),
    val localFileName: String? = null,
    val call: MessageCall? = null,
) {
    /**
     * Declared in the body, not the constructor, so copy() parses it again from the copied
     * createdAt, and the data-class equality and hashing skip it.
     */
    val createdMs: Long = Fmt.parseIso(createdAt)

    /**
     * A non-null mineFlag wins, so a group message flagged false stays not mine even if senderType
     * is "staff"; only a null flag falls back to the staff check.
     */
    val isMine: Boolean get() = mineFlag ?: (senderType == "staff")
    /**
     * groupId defaults to 0 and only fromGroup sets it, so messages built by from() are never
     * group messages.
     */
    val isGroup: Boolean get() = groupId > 0
    val isSystem: Boolean get() = senderType == "system" || type == "system"
    /**
     * A negative id is required, so a server message whose status is "sending" or "failed" reports
     * neither pending nor failed.
     */
    val isPending: Boolean get() = id < 0 && status == "sending"
    val isFailed: Boolean get() = id < 0 && status == "failed"

    /**
     * Marks this message as mine when its sender key equals [prevKey];
     * messages already flagged as mine are returned unchanged.
     */
    fun withPrevKey(prevKey: String?): Message = if (prevKey.isNullOrEmpty() ||
        mineFlag == true || sender?.key != prevKey
    ) this else copy(mineFlag = true)

    companion object {
        fun fromGroup(o: JSONObject, myKey: String?): Message {
            val s = o.obj("sender")
            val sender = s?.let { MemberRef.from(it) }
            // A blank key is treated like no key: no reaction counts as mine and mineFlag stays
            // null.
            val mine = myKey?.takeIf { it.isNotEmpty() }
            val rx = o.arr("reactions").mapObjects { r ->
                val keys = r.arr("keys").mapStrings()
                // A missing count falls back to the number of reaction keys, at least 1; keys
                // ["a","b"] give 2, an empty list gives 1.
                Reaction(
                    emoji = r.str("emoji").orEmpty(),
                    count = r.int("count", keys.size.coerceAtLeast(1)),
                    mine = mine != null && keys.contains(mine),
                    keys = keys,
                )
            }
            // With no sender object, senderType becomes "system", so isSystem is true;
            // conversationId, isWelcome and isAuto get fixed values because the group shape does
            // not provide them.
            return Message(
                id = o.long("id"),
                conversationId = 0L,
                clientUid = o.str("client_uid"),
                senderType = sender?.kind ?: "system",
                senderId = sender?.memberId,
                senderName = sender?.name ?: "",
                type = o.str("type") ?: "text",
                body = o.str("body"),
                media = o.obj("media")?.let { Media.from(it) },
                replyTo = o.obj("reply_to")?.let { ReplyRef.from(it) },
                reactions = rx,
                status = o.str("status") ?: "sent",
                isWelcome = false,
                isAuto = false,
                createdAt = o.str("created_at").orEmpty(),
                editedAt = o.str("edited_at"),
                deleted = o.bool("deleted"),
                deletedBy = o.str("deleted_by"),
                forwarded = o.bool("forwarded"),
                pinned = o.bool("pinned"),
                starred = o.boolOrNull("starred"),
                groupId = o.long("group_id"),
                sender = sender,
                mineFlag = if (mine != null && sender != null) sender.key == mine else null,
                system = o.obj("system")?.let { SystemInfo.from(it) },
                mentions = o.arr("mentions").mapStrings(),
            )
        }

        // Direct-chat shape: each reaction's mine comes from the JSON, a missing count falls back
        // to 1, mineFlag stays null so isMine follows senderType, and call is read here but not by
        // fromGroup.
        fun from(o: JSONObject): Message {
            val s = o.obj("sender")
            return Message(
                id = o.long("id"),
                conversationId = o.long("conversation_id"),
                clientUid = o.str("client_uid"),
                senderType = s?.str("type") ?: "system",
                senderId = s?.longOrNull("id"),
                senderName = s?.str("name") ?: "",
                type = o.str("type") ?: "text",
                body = o.str("body"),
                media = o.obj("media")?.let { Media.from(it) },
                replyTo = o.obj("reply_to")?.let { ReplyRef.from(it) },
                reactions = o.arr("reactions").mapObjects { r ->
                    Reaction(r.str("emoji").orEmpty(), r.int("count", 1),
                        r.bool("mine"), r.arr("keys").mapStrings())
                },
                status = o.str("status") ?: "sent",
                isWelcome = o.bool("is_welcome"),
                isAuto = o.bool("is_auto"),
                createdAt = o.str("created_at").orEmpty(),
                editedAt = o.str("edited_at"),
                deleted = o.bool("deleted"),
                deletedBy = o.str("deleted_by"),
                forwarded = o.bool("forwarded"),
                pinned = o.bool("pinned"),
                starred = o.boolOrNull("starred"),
                call = o.obj("call")?.let { MessageCall.from(it) },
            )
        }
    }
}
