/*
 * Turns one JSON object from the platform business directory into an immutable PlatformBusiness
 * through the companion's from, which hands the nested owner object to PlatformOwner.from.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * One row of the platform business directory. A blank
 * `chat_privacy_changed_at` is read as null.
 */
data class PlatformBusiness(
    val id: Long,
    val name: String,
    val isActive: Boolean,
    val deactivatedAt: String?,
    val owner: PlatformOwner?,
    val staffCount: Int,
    val pendingStaff: Int,
    val customersCount: Int,
    val createdAt: String?,
    val lastActiveAt: String?,
    val subscriptionEnabled: Boolean,
    val chatPrivacy: Boolean,
    val chatPrivacyChangedAt: String? = null,
) {
    companion object {
        /**
         * The name becomes an empty string when str yields null. isActive gets true as its bool
         * fallback, while the subscription and chat-privacy flags get false and the counts get 0.
         * The owner stays null when obj yields null.
         */
        fun from(o: JSONObject): PlatformBusiness = PlatformBusiness(
            id = o.long("id"),
            name = o.str("name") ?: "",
            isActive = o.bool("is_active", true),
            deactivatedAt = o.str("deactivated_at"),
            owner = o.obj("owner")?.let { PlatformOwner.from(it) },
            staffCount = o.int("staff_count", 0),
            pendingStaff = o.int("pending_staff", 0),
            customersCount = o.int("customers_count", 0),
            createdAt = o.str("created_at"),
            lastActiveAt = o.str("last_active_at"),
            subscriptionEnabled = o.bool("subscription_enabled", false),
            chatPrivacy = o.bool("chat_privacy", false),
            chatPrivacyChangedAt = o.str("chat_privacy_changed_at")?.takeIf { it.isNotBlank() },
        )
    }
}
