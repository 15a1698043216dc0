/*
 * Builds a full group thread page from a JSON object. The group info is parsed first, then the
 * viewer, because the fallback viewer needs the group id. Every message is parsed with the
 * viewer's key, then gets the viewer's previous key through withPrevKey. Arrays of pinned items,
 * members and quick replies map each object to its own type.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** A full group thread page. */
data class GroupThreadData(
    val group: GroupInfo,
    val viewer: GroupViewer,
    val pinned: List<PinRef>,
    val messages: List<Message>,
    val hasMore: Boolean,
    val membersPreview: List<MemberRef>,
    val invite: InviteInfo?,
    val quickReplies: List<QuickReply>,
    /** True when the viewer hid this group. */
    val hidden: Boolean = false,
) {
    companion object {
        fun from(o: JSONObject): GroupThreadData {
            // A missing group object is parsed as an empty JSONObject, so the page still builds.
            val info = GroupInfo.from(o.obj("group") ?: JSONObject())
            // Without a "viewer" object, fall back to a viewer with no access and no permissions.
            val viewer = o.obj("viewer")?.let { GroupViewer.from(it) }
                ?: GroupViewer(
                    info.id, false, null, null,
                    false, false, 0,
                    0L, 0L, null,
                    false, null, false,
                    GroupCan.NONE, 0,
                )
            val key = viewer.key
            // Only hidden passes an explicit false default.
            return GroupThreadData(
                group = info,
                viewer = viewer,
                pinned = o.arr("pinned").mapObjects { PinRef.from(it) },
                messages = o.arr("messages").mapObjects { Message.fromGroup(it, key).withPrevKey(viewer.prevKey) },
                hasMore = o.bool("has_more"),
                membersPreview = o.arr("members_preview").mapObjects { MemberRef.from(it) },
                invite = o.obj("invite")?.let { InviteInfo.from(it) },
                quickReplies = o.arr("quick_replies")
                    .mapObjects { QuickReply(it.long("id"), it.str("text").orEmpty()) },
                hidden = o.bool("hidden", false),
            )
        }
    }
}
