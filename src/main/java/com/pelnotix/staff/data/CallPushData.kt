package com.pelnotix.staff.data

import com.pelnotix.staff.util.Fmt

/** The data of a call push (call_incoming, call_end, call_missed). */
data class CallPushData(
    val callId: Long,
    val conversationId: Long,
    val kind: String,
    val callerName: String,
    val callerAvatarUrl: String?,
    val expiresAtMs: Long,
) {
    companion object {
        fun from(d: Map<String, String>) = CallPushData(
            callId = d["call_id"]?.trim()?.toLongOrNull() ?: 0L,
            conversationId = d["conversation_id"]?.trim()?.toLongOrNull() ?: 0L,
            kind = CallFormat.kindOf(d["kind"]),
            callerName = d["caller_name"]?.trim().orEmpty().ifEmpty { "Customer" },
            callerAvatarUrl = d["caller_avatar_url"]?.trim()?.ifEmpty { null },
            expiresAtMs = Fmt.parseIso(d["expires_at"]),
        )
    }
}
