/*
 * Parses an account JSON object into AccountInfo and derives boolean flags from its role and gate
 * strings.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Account payload: role, business, approval and subscription state, and the active gate. */
data class AccountInfo(
    val role: String,
    val business: BusinessRef?,
    val approval: ApprovalInfo,
    val subscription: SubscriptionInfo?,
    val gate: String,
    val announcement: PlatformAnnouncement?,
    val requests: RequestCounts?,
) {
    /**
     * These are exact, case-sensitive string matches, so any other gate value, including the
     * default "none", leaves both gate flags false.
     */
    val needsApproval: Boolean get() = gate == "approval_pending"
    val needsSubscription: Boolean get() = gate == "subscription_required"
    val isAdmin: Boolean get() = role == "admin"
    val isOwner: Boolean get() = role == "owner"

    companion object {
        /**
         * A blank or missing role becomes "staff" and gate becomes "none"; approval always goes
         * through ApprovalInfo.from, while other nested objects stay null when absent.
         */
        fun from(o: JSONObject): AccountInfo = AccountInfo(
            role = o.str("role")?.takeIf { it.isNotBlank() } ?: "staff",
            business = (o.obj("business"))?.let { BusinessRef.from(it) },
            approval = ApprovalInfo.from(o.obj("approval")),
            subscription = (o.obj("subscription"))?.let { SubscriptionInfo.from(it) },
            gate = o.str("gate")?.takeIf { it.isNotBlank() } ?: "none",
            announcement = (o.obj("announcement"))?.let { PlatformAnnouncement.from(it) },
            requests = (o.obj("requests"))?.let { RequestCounts.from(it) },
        )
    }
}
