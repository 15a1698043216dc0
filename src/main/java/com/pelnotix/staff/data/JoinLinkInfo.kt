/*
 * Parses a join link from JSON like an invite, keyed by code rather than token: absent strings
 * become empty except reset_at, and it has no approval flag.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Join link info. */
data class JoinLinkInfo(
    val enabled: Boolean,
    val code: String,
    val url: String,
    val qrUrl: String,
    val resetAt: String?,
) {
    companion object {
        fun from(o: JSONObject) = JoinLinkInfo(
            enabled = o.bool("enabled", true),
            code = o.str("code").orEmpty(),
            url = o.str("url").orEmpty(),
            qrUrl = o.str("qr_url").orEmpty(),
            resetAt = o.str("reset_at"),
        )
    }
}
