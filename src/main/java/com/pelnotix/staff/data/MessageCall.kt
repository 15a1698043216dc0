package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * The call signal a timeline entry carries. `id` is the call session; `direction`
 * is "incoming" or "outgoing" (incoming when absent or unknown); `durationS` may be null.
 */
data class MessageCall(
    val id: Long,
    val kind: String,
    val status: String,
    val durationS: Int?,
    val direction: String,
) {
    /** Calls that were missed, cancelled or busy. */
    val isMissedLike: Boolean
        get() = status == "missed" || status == "cancelled" || status == "busy"

    companion object {
        /**
         * Any direction other than "incoming" or "outgoing", including an absent one, becomes
         * "incoming". A missing status becomes the empty string, so isMissedLike is false.
         */
        fun from(o: JSONObject) = MessageCall(
            id = o.long("id"),
            kind = CallFormat.kindOf(o.str("kind")),
            status = o.str("status").orEmpty(),
            durationS = o.intOrNull("duration_s"),
            direction = o.str("direction")?.let { if (it == "incoming" || it == "outgoing") it else "incoming" } ?: "incoming",
        )
    }
}
