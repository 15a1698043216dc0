package com.pelnotix.staff.data

import org.json.JSONObject

data class StaffRow(
    val user: User,
    val slug: String,
    val url: String,
    val customersCount: Int,
    val openChats: Int,
    val lastActiveAt: String?,
    val isActive: Boolean,
    val appInstalled: Boolean,
    val verifiedAt: String?,
    val slugChangedAt: String?,
    /** Open abuse reports against this staff. */
    val openReports: Int,
    /** Whether this staff may make group chats (default true). */
    val canCreateGroups: Boolean = true,
    /** # of groups they own. */
    val groupsCount: Int = 0,
    /** Approval state; defaults to "approved". */
    val approvalStatus: String = "approved",
    /** How they were created; defaults to "manual". */
    val joinedVia: String = "manual",
    /** Subscription state, or null when absent. */
    val subscription: StaffSubscriptionState? = null,
    /** Approval note, if any. */
    val approvalNote: String? = null,
    /** Whether this staff may place calls (default true). */
    val canCall: Boolean = true,
) {
    val id: Long get() = user.id

    companion object {
        /**
         * Builds a row from one staff JSON object. User.from reads the same top-level object, so
         * the user fields sit beside the staff fields rather than in a nested object.
         */
        fun from(o: JSONObject): StaffRow {
            // The slug is taken from link.slug, then the user's own slug, then "". The url is ""
            // when there is no link, so neither is ever null.
            val link = o.obj("link")
            val user = User.from(o)
            // Blank approval_status and joined_via fall back to "approved" and "manual", the same
            // as missing ones. is_active, can_create_groups and can_call default to true.
            return StaffRow(
                user = user,
                slug = link?.str("slug") ?: user.slug ?: "",
                url = link?.str("url") ?: "",
                customersCount = o.int("customers_count"),
                openChats = o.int("open_chats"),
                lastActiveAt = o.str("last_active_at"),
                isActive = o.bool("is_active", true),
                appInstalled = o.bool("app_installed"),
                verifiedAt = o.str("verified_at"),
                slugChangedAt = o.str("slug_changed_at"),
                openReports = o.int("open_reports"),
                canCreateGroups = o.bool("can_create_groups", true),
                groupsCount = o.int("groups_count"),
                approvalStatus = o.str("approval_status")?.ifBlank { null } ?: "approved",
                joinedVia = o.str("joined_via")?.ifBlank { null } ?: "manual",
                subscription = o.obj("subscription")?.let { StaffSubscriptionState.from(it) },
                approvalNote = o.str("approval_note"),
                canCall = o.bool("can_call", true),
            )
        }
    }
}
