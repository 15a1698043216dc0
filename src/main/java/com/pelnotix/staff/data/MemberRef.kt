/*
 * Builds one participant from a JSON object as an immutable value. Defaults for kind and name
 * depend on the anonymous flag, and the color index is forced into range. Two computed flags are
 * derived from role and kind.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * One conversation/group participant. Anonymous members fall back to
 * kind "member" and name "Member" when the payload omits them.
 */
data class MemberRef(
    val key: String,
    val anonymous: Boolean,
    val kind: String,
    val name: String,
    val avatarUrl: String?,
    val color: Int, // 0..11
    val role: String?,
    val isCreator: Boolean,
    val verified: Boolean,
    val online: Boolean?,
    val active: Boolean,
    val memberId: Long?,
    val userId: Long?,
    val customerId: Long?,
    val customerStaffId: Long?,
    val conversationId: Long?,
    val joinedAt: String?,
    val joinedVia: String?,
    val addedByName: String?,
) {
    /**
     * Exact, case-sensitive match, so a null or "Admin" role is not admin.
     */
    val isAdmin: Boolean get() = role == "admin"
    val isStaff: Boolean get() = kind == "staff"

    companion object {
        fun from(o: JSONObject): MemberRef {
            // Read first because the kind and name fallbacks depend on it: anonymous members get
            // "member"/"Member", others get "customer" and an empty name.
            val anonymous = o.bool("anonymous")
            // Normalized below: a negative value becomes 0 and anything else wraps modulo 12, so
            // 14 becomes 2 and 11 stays 11.
            val color = o.int("color", 0)
            return MemberRef(
                key = o.str("key").orEmpty(),
                anonymous = anonymous,
                kind = o.str("kind") ?: if (anonymous) "member" else "customer",
                name = o.str("name") ?: if (anonymous) "Member" else "",
                avatarUrl = o.str("avatar_url")?.takeIf { it.isNotBlank() },
                color = if (color < 0) 0 else color % 12,
                role = o.str("role"),
                isCreator = o.bool("is_creator"),
                verified = o.bool("verified"),
                online = o.boolOrNull("online"),
                active = o.bool("active", true),
                memberId = o.longOrNull("member_id"),
                userId = o.longOrNull("user_id"),
                customerId = o.longOrNull("customer_id"),
                customerStaffId = o.longOrNull("customer_staff_id"),
                conversationId = o.longOrNull("conversation_id"),
                joinedAt = o.str("joined_at"),
                joinedVia = o.str("joined_via"),
                addedByName = o.str("added_by_name"),
            )
        }
    }
}
