/*
 * Maps a JSON object onto a subscription state, copying the optional fields as read and
 * normalising the status.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Subscription status of an account; a missing or blank status becomes "none". */
data class StaffSubscriptionState(
    val status: String,
    val until: String?,
    val daysLeft: Int?,
    val graceUntil: String?,
    val pendingRequestId: Long?,
) {
    companion object {
        /**
         * Example: a status of "  " or null yields "none", while "active" is kept unchanged.
         */
        fun from(o: JSONObject) = StaffSubscriptionState(
            status = o.str("status")?.takeIf { !it.isBlank() } ?: "none",
            until = o.str("until"),
            daysLeft = o.intOrNull("days_left"),
            graceUntil = o.str("grace_until"),
            pendingRequestId = o.longOrNull("pending_request_id"),
        )
    }
}
