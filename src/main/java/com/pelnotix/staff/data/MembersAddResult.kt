package com.pelnotix.staff.data

import org.json.JSONObject

/** Result of adding members to a group: the group, the added members and the skipped ones. */
data class MembersAddResult(
    val group: GroupInfo,
    val added: List<MemberRef>,
    val skipped: List<SkippedMember>,
) {
    companion object {
        /**
         * A missing "group" object is parsed from an empty JSONObject instead of aborting the
         * whole result.
         */
        fun from(o: JSONObject) = MembersAddResult(
            group = GroupInfo.from(o.obj("group") ?: JSONObject()),
            added = o.arr("added").mapObjects(MemberRef::from),
            skipped = o.arr("skipped").mapObjects(SkippedMember::from),
        )
    }
}
