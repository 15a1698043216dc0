/*
 * Holds a subscription's payment status read from a JSON object; from maps snake_case keys to
 * fields with defaults, and the flags test status against fixed strings.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** The subscription / payment status. */
data class SubscriptionInfo(
    val enabled: Boolean,
    val status: String, // active | grace | expired | none
    val until: String?,
    val daysLeft: Int?,
    val graceUntil: String?,
    val graceDaysLeft: Int?,
    val amount: Double?,
    val currency: String?,
    val periodDays: Int,
    val instructions: String?,
    val pendingRequest: SubscriptionPendingRef?,
    val today: String?,
) {
    /**
     * A status outside these values, such as "none", leaves all three flags false.
     */
    val isActive: Boolean get() = status == "active"
    val isGrace: Boolean get() = status == "grace"
    val isExpired: Boolean get() = status == "expired"

    companion object {
        /**
         * A missing or blank status is inferred: "expired" if enabled, else "none"; periodDays
         * defaults to 30, and pendingRequest is built only when pending_request is present.
         */
        fun from(o: JSONObject): SubscriptionInfo = SubscriptionInfo(
            enabled = o.bool("enabled", false),
            status = o.str("status")?.ifBlank { null } ?: if (o.bool("enabled", false)) "expired" else "none",
            until = o.str("until"),
            daysLeft = o.intOrNull("days_left"),
            graceUntil = o.str("grace_until"),
            graceDaysLeft = o.intOrNull("grace_days_left"),
            amount = o.doubleOrNull("amount"),
            currency = o.str("currency"),
            periodDays = o.int("period_days", 30),
            instructions = o.str("instructions"),
            pendingRequest = o.obj("pending_request")?.let { SubscriptionPendingRef.from(it) },
            today = o.str("today"),
        )
    }
}
