/*
 * Builds a StaffApplicant from a JSON object with snake_case keys such as avatar_url and
 * approval_status.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** A staff applicant and their approval status. */
data class StaffApplicant(
    val id: Long,
    val name: String,
    val email: String,
    val avatarUrl: String?,
    val createdAt: String?,
    val approvalStatus: String,
    val approvalNote: String?,
) {
    companion object {
        /**
         * A null or blank approval_status falls back to "pending" and a null name or email becomes
         * empty, while avatar, creation time and note may stay null.
         */
        fun from(o: JSONObject) = StaffApplicant(
            id = o.long("id"),
            name = o.str("name").orEmpty(),
            email = o.str("email").orEmpty(),
            avatarUrl = o.str("avatar_url"),
            createdAt = o.str("created_at"),
            approvalStatus = o.str("approval_status").orEmpty().ifBlank { "pending" },
            approvalNote = o.str("approval_note"),
        )
    }
}
