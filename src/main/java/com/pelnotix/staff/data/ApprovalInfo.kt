package com.pelnotix.staff.data

import org.json.JSONObject

/** Approval state with an optional note; a missing or blank status counts as approved. */
data class ApprovalInfo(
    val status: String,
    val note: String?,
) {
    companion object {
        /**
         * A null object gives status "approved" and a null note, like a blank status.
         */
        fun from(o: JSONObject?) = ApprovalInfo(
            status = o?.str("status").orEmpty().ifBlank { "approved" },
            note = o?.str("note"),
        )
    }
}
