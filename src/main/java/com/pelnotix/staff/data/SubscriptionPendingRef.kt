/*
 * Holds one pending payment request, which from builds out of a JSON object's id, created_at and
 * note keys.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** A pending payment request. */
data class SubscriptionPendingRef(val id: Long, val createdAt: String?, val note: String?) {
    companion object {
        fun from(o: JSONObject): SubscriptionPendingRef = SubscriptionPendingRef(
            id = o.long("id"),
            createdAt = o.str("created_at"),
            note = o.str("note"),
        )
    }
}
