/*
 * Wraps one page of subscription entries with its pending total and paging flag.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Wrapper for {requests:[…], pending_count, has_more} (or ledger instead of requests). */
data class SubscriptionEntryPage(
    val entries: List<SubscriptionEntry>,
    val pendingCount: Int,
    val hasMore: Boolean
) {
    companion object {
        fun from(o: JSONObject) = SubscriptionEntryPage(
            entries = (o.arr("requests") ?: o.arr("ledger")).mapObjects {
                SubscriptionEntry.from(it)
            },
            pendingCount = o.int("pending_count", 0),
            hasMore = o.bool("has_more")
        )
    }
}
