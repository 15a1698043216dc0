/*
 * Holds the viewer's per-action permission flags for a group and builds them from a JSON object.
 * Each of the eighteen snake_case keys maps to one Boolean field, and a null object yields the
 * all-false NONE value.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * What the viewer can do in a group, one yes/no flag per action.
 *
 * A null object, or an absent key, reads as false.
 */
data class GroupCan(
    val send: Boolean,
    val react: Boolean,
    val reply: Boolean,
    val forward: Boolean,
    val addMembers: Boolean,
    val removeMembers: Boolean,
    val promote: Boolean,
    val editInfo: Boolean,
    val editPrivacy: Boolean,
    val pin: Boolean,
    val deleteAny: Boolean,
    val manageInvite: Boolean,
    val approveRequests: Boolean,
    val deleteGroup: Boolean,
    val seeMembers: Boolean,
    val leave: Boolean,
    val report: Boolean,
    val mute: Boolean,
) {
    companion object {
        /**
         * A parsed result with every flag false is equal to NONE under data-class equality, though
         * it is a separate instance.
         */
        val NONE = GroupCan(
            send = false,
            react = false,
            reply = false,
            forward = false,
            addMembers = false,
            removeMembers = false,
            promote = false,
            editInfo = false,
            editPrivacy = false,
            pin = false,
            deleteAny = false,
            manageInvite = false,
            approveRequests = false,
            deleteGroup = false,
            seeMembers = false,
            leave = false,
            report = false,
            mute = false,
        )

        /**
         * Reads each flag through the bool extension on JSONObject. Fields are camelCase and keys
         * are snake_case; for example, addMembers comes from "add_members".
         */
        fun from(o: JSONObject?): GroupCan {
            if (o == null) return NONE
            // o is smart-cast to non-null after the check above, so each argument below is a
            // single key lookup on it.
            fun b(key: String) = o.bool(key)
            // Named arguments tie each key to its field, so reordering the constructor parameters
            // cannot swap flags. A new permission needs both a field and a key line here.
            return GroupCan(
                send = b("send"),
                react = b("react"),
                reply = b("reply"),
                forward = b("forward"),
                addMembers = b("add_members"),
                removeMembers = b("remove_members"),
                promote = b("promote"),
                editInfo = b("edit_info"),
                editPrivacy = b("edit_privacy"),
                pin = b("pin"),
                deleteAny = b("delete_any"),
                manageInvite = b("manage_invite"),
                approveRequests = b("approve_requests"),
                deleteGroup = b("delete_group"),
                seeMembers = b("see_members"),
                leave = b("leave"),
                report = b("report"),
                mute = b("mute"),
            )
        }
    }
}
