/*
 * Holds the pay-to-use configuration read from a JSON object, filling in defaults for any fields
 * it lacks.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** The pay-to-use settings. */
data class SubscriptionSettings(
    val enabled: Boolean,
    val amount: Double?,
    val currency: String,
    val periodDays: Int,
    val instructions: String,
    val graceDays: Int,
    val reminderDays: Int,
) {
    companion object {
        /**
         * Currency falls back to "PKR" when missing or blank, instructions to an empty string,
         * period to 30 days, grace to 0 and reminder to 3.
         */
        fun from(o: JSONObject): SubscriptionSettings = SubscriptionSettings(
            enabled = o.bool("enabled", false),
            amount = o.doubleOrNull("amount"),
            currency = o.str("currency")?.ifBlank { null } ?: "PKR",
            periodDays = o.int("period_days", 30),
            instructions = o.str("instructions").orEmpty(),
            graceDays = o.int("grace_days", 0),
            reminderDays = o.int("reminder_days", 3),
        )
    }
}
