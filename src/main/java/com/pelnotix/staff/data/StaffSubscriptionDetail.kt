/*
 * Parses JSON into a subscription detail, handing the nested subscription to
 * StaffSubscriptionState.from and each ledger object to SubscriptionEntry.from.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Subscription state together with a page of its ledger entries. */
data class StaffSubscriptionDetail(
    val subscription: StaffSubscriptionState,
    val ledger: List<SubscriptionEntry>,
    val hasMore: Boolean,
) {
    companion object {
        /**
         * A null subscription object falls back to an empty one.
         */
        fun from(o: JSONObject) = StaffSubscriptionDetail(
            subscription = StaffSubscriptionState.from(o.obj("subscription") ?: JSONObject()),
            ledger = o.arr("ledger").mapObjects { SubscriptionEntry.from(it) },
            hasMore = o.bool("has_more"),
        )
    }
}
