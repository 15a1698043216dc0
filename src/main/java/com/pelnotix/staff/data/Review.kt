/*
 * Flattens a review JSON object and its nested customer and staff objects into one Review value,
 * filling in fallbacks where a nested object is missing.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class Review(
    val id: Long,
    val rating: Int,
    val comment: String?,
    val hidden: Boolean,
    val customerId: Long,
    val customerName: String,
    val customerAvatarUrl: String?,
    val customerCountryCode: String?,
    val staffId: Long?,
    val staffName: String?,
    val staffAvatarUrl: String?,
    val staffVerified: Boolean,
    val createdAt: String,
    val updatedAt: String,
) {
    companion object {
        fun from(o: JSONObject): Review {
            // Either nested object may be absent; customer fields then fall back to id 0 and the
            // name Customer.
            val customer = o.obj("customer")
            // Without a staff object, staffId, staffName and staffAvatarUrl are null and
            // staffVerified is false.
            val staff = o.obj("staff")
            // Blank comments become null, and missing timestamps become empty strings.
            return Review(
                id = o.long("id"),
                rating = o.int("rating", 0),
                comment = o.str("comment")?.takeIf { it.isNotBlank() },
                hidden = o.bool("hidden"),
                customerId = customer?.long("id") ?: 0L,
                customerName = customer?.str("display_name") ?: "Customer",
                customerAvatarUrl = customer?.str("avatar_url"),
                customerCountryCode = customer?.str("country_code"),
                staffId = staff?.longOrNull("id"),
                staffName = staff?.str("name"),
                staffAvatarUrl = staff?.str("avatar_url"),
                staffVerified = staff?.bool("verified") ?: false,
                createdAt = o.str("created_at").orEmpty(),
                updatedAt = o.str("updated_at").orEmpty(),
            )
        }
    }
}
