/*
 * Parses an invite link from JSON: a missing token, url or qr_url becomes an empty string rather
 * than null, while reset_at stays nullable.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** A shareable invite link. */
data class InviteInfo(
    val enabled: Boolean, val token: String, val url: String,
    val qrUrl: String, val joinApproval: Boolean, val resetAt: String?,
) {
    companion object {
        fun from(o: JSONObject) = InviteInfo(
            enabled = o.bool("enabled", true),
            token = o.str("token").orEmpty(),
            url = o.str("url").orEmpty(),
            qrUrl = o.str("qr_url").orEmpty(),
            joinApproval = o.bool("join_approval"),
            resetAt = o.str("reset_at"),
        )
    }
}
