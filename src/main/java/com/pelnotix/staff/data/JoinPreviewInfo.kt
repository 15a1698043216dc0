/*
 * Parses a join preview from JSON: an absent business_name becomes an empty string, while a blank
 * or absent owner_name becomes null.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Join preview info. */
data class JoinPreviewInfo(val businessName: String, val ownerName: String?) {
    companion object {
        fun from(o: JSONObject) = JoinPreviewInfo(
            businessName = o.str("business_name").orEmpty(),
            ownerName = o.str("owner_name")?.takeIf { it.isNotBlank() },
        )
    }
}
