/*
 * Builds one flat set of platform counters from a JSON object. Business, staff and pending-request
 * counts come from nested groups, and the rest come from top-level keys. Every counter falls back
 * to 0, so a partial payload still gives a complete overview.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Platform counters. */
data class PlatformOverview(
    val businessesTotal: Int,
    val businessesActive: Int,
    val businessesInactive: Int,
    val owners: Int,
    val staffTotal: Int,
    val staffPending: Int,
    val customers: Int,
    val messagesToday: Int,
    val pendingStaffJoin: Int,
    val pendingSubscription: Int,
    val admins: Int,
) {
    companion object {
        fun from(o: JSONObject): PlatformOverview {
            // If a group comes back null, the safe calls plus ?: 0 set every counter read from it
            // to 0. For example, no "staff" group gives staffTotal = 0 and staffPending = 0.
            val b = o.obj("businesses")
            val s = o.obj("staff")
            val pr = o.obj("pending_requests")
            return PlatformOverview(
                businessesTotal = b?.int("total", 0) ?: 0,
                businessesActive = b?.int("active", 0) ?: 0,
                businessesInactive = b?.int("inactive", 0) ?: 0,
                owners = o.int("owners", 0),
                staffTotal = s?.int("total", 0) ?: 0,
                staffPending = s?.int("pending", 0) ?: 0,
                customers = o.int("customers", 0),
                messagesToday = o.int("messages_today", 0),
                pendingStaffJoin = pr?.int("staff_join", 0) ?: 0,
                pendingSubscription = pr?.int("subscription", 0) ?: 0,
                admins = o.int("admins", 0),
            )
        }
    }
}
