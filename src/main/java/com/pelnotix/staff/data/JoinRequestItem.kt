package com.pelnotix.staff.data

import org.json.JSONObject

/** A customer's request to join a group chat. */
data class JoinRequestItem(
    val id: Long,
    val status: String,
    val createdAt: String,
    val customerId: Long,
    val customerName: String,
    val customerAvatarUrl: String?,
    val customerCountryCode: String?,
) {
    companion object {
        fun from(o: JSONObject): JoinRequestItem {
            val c = o.obj("customer")
            return JoinRequestItem(
                id = o.long("id"),
                status = o.str("status") ?: "pending",
                createdAt = o.str("created_at") ?: "",
                customerId = long(c, "id"),
                customerName = str(c, "display_name") ?: str(c, "name") ?: "Guest",
                customerAvatarUrl = str(c, "avatar_url")?.ifBlank { null },
                customerCountryCode = str(c, "country_code"),
            )
        }
    }
}
