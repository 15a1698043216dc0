package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * Parsed result of creating a group.
 */
data class GroupCreateResult(
    val group: GroupInfo,
    val viewer: GroupViewer,
    /** Null when the response has no chat object. */
    val chat: ChatItem?,
    val skipped: List<SkippedMember>,
) {
    companion object {
        /**
         * A missing group object is parsed as an empty one rather than rejected. The fallback
         * viewer pairs the admin role with GroupCan.NONE, so all its action flags read false.
         */
        fun from(o: JSONObject): GroupCreateResult {
            val group = GroupInfo.from(o.obj("group") ?: JSONObject())
            // Without a viewer object, the creator is taken to be an admin member.
            val viewer = o.obj("viewer")?.let { GroupViewer.from(it) }
                ?: GroupViewer(
                    group.id,
                    true,
                    null,
                    "admin",
                    true,
                    false,
                    0,
                    0L,
                    0L,
                    null,
                    false,
                    null,
                    false,
                    GroupCan.NONE,
                    0,
                )
            // Of the parsed fields, only chat stays null when it is absent.
            return GroupCreateResult(
                group = group,
                viewer = viewer,
                chat = o.obj("chat")?.let { ChatItem.from(it) },
                skipped = o.arr("skipped").mapObjects { SkippedMember.from(it) },
            )
        }
    }
}
