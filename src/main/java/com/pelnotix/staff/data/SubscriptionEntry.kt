/*
 * Builds an immutable subscription record from one JSON object, keeping id, kind, user and status
 * non-null and leaving the other fields nullable. Nested people are parsed through PersonRef.from.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** One subscription entry parsed from JSON. */
data class SubscriptionEntry(
    val id: Long,
    val kind: String,
    val user: PersonRef,
    val periodDays: Int?,
    val amount: Double?,
    val currency: String?,
    val note: String?,
    val proofUrl: String?,
    val status: String,
    val createdAt: String?,
    val createdBy: PersonRef?,
    val reviewedAt: String?,
    val reviewedBy: PersonRef?,
    val reviewNote: String?,
    val periodStart: String?,
    val periodEnd: String?
) {
    companion object {
        /**
         * A null or blank kind becomes "request" and a null or blank status becomes "pending". A
         * blank proof_url turns into null, while currency and note are kept as read. A missing
         * user object is parsed from an empty JSONObject, so user is never null, whereas
         * created_by and reviewed_by stay null when absent.
         */
        fun from(o: JSONObject) = SubscriptionEntry(
            id = o.long("id"),
            kind = o.str("kind")?.ifBlank { null } ?: "request",
            user = PersonRef.from(o.obj("user") ?: JSONObject()),
            periodDays = o.intOrNull("period_days"),
            amount = o.doubleOrNull("amount"),
            currency = o.str("currency"),
            note = o.str("note"),
            proofUrl = o.str("proof_url")?.takeIf { it.isNotBlank() },
            status = o.str("status")?.ifBlank { null } ?: "pending",
            createdAt = o.str("created_at"),
            createdBy = o.obj("created_by")?.let { PersonRef.from(it) },
            reviewedAt = o.str("reviewed_at"),
            reviewedBy = o.obj("reviewed_by")?.let { PersonRef.from(it) },
            reviewNote = o.str("review_note"),
            periodStart = o.str("period_start"),
            periodEnd = o.str("period_end")
        )
    }
}
