/*
 * Parses one owner-groups page from JSON: each groups entry becomes an OwnerGroupRow, alongside
 * has_more and the active and deleted totals.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** One owner-groups page. */
data class OwnerGroupPage(
    val groups: List<OwnerGroupRow>,
    val hasMore: Boolean,
    val activeCount: Int,
    val deletedCount: Int,
) {
    companion object {
        fun from(o: JSONObject): OwnerGroupPage {
            // When counts is null, both totals become 0.
            val counts = o.obj("counts")
            return OwnerGroupPage(
                groups = o.arr("groups").mapObjects { OwnerGroupRow.from(it) },
                hasMore = o.bool("has_more"),
                activeCount = counts?.int("active") ?: 0,
                deletedCount = counts?.int("deleted") ?: 0,
            )
        }
    }
}
