/*
 * Parses one page of members, turning each object in the members array into a MemberRef and
 * reading has_more as a flag.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class MemberPage(
    val members: List<MemberRef>,
    val hasMore: Boolean,
    val counts: MemberCounts
) {
    companion object {
        /**
         * If obj returns null, MemberCounts.from gives all-zero counts.
         */
        fun from(o: JSONObject) = MemberPage(
            members = o.arr("members").mapObjects { MemberRef.from(it) },
            hasMore = o.bool("has_more"),
            counts = MemberCounts.from(o.obj("counts"))
        )
    }
}
