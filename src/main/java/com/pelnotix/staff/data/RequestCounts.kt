/*
 * Holds staff-join and subscription request counts, each parsed with default 0, and exposes their
 * sum as total.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class RequestCounts(val staffJoin: Int, val subscription: Int) {
    val total get() = staffJoin + subscription
    companion object {
        fun from(o: JSONObject) = RequestCounts(o.int("staff_join", 0), o.int("subscription", 0))
    }
}
