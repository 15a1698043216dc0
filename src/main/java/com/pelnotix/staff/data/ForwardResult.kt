package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * One forward delivery outcome. `kind` falls back to "direct"; `id` is the recipient id;
 * `messageId` is set on success and `error` carries the reason on failure.
 */
data class ForwardResult(
    val kind: String,
    val id: Long,
    val ok: Boolean,
    val messageId: Long?,
    val error: String?,
) {
    /**
     * messageId stays nullable through longOrNull, while kind defaults, so kind is never null.
     */
    companion object {
        fun from(o: JSONObject) = ForwardResult(
            str(o, "kind") ?: "direct", long(o, "id"), bool(o, "ok"),
            longOrNull(o, "message_id"), str(o, "error"),
        )
    }
}
