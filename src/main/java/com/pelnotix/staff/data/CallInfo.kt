/*
 * Builds an immutable call snapshot from a server JSON object, normalizing kind, status and
 * direction so the derived flags below can rely on fixed values. The parser reads caller and
 * callee first, then resolves direction, because the peer fallback depends on it.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class CallInfo(
    val id: Long,
    val conversationId: Long,
    val kind: String,
    val status: String,
    val direction: String,
    val caller: CallParty,
    val callee: CallParty,
    val peer: CallParty,
    val startedAt: String?,
    val ringDeadlineAt: String?,
    val pickedUp: Boolean,
    val answeredAt: String?,
    val endedAt: String?,
    val durationS: Int?,
    val endReason: String?,
    val serverTime: String?,
) {
    val isRinging: Boolean get() = status == "ringing"
    val isAnswered: Boolean get() = status == "answered"
    /**
     * Any status other than ringing or answered counts as over, so "declined", "busy" or an
     * unfamiliar status all give true.
     */
    val isOver: Boolean get() = !isRinging && !isAnswered
    val isVideo: Boolean get() = kind == "video"
    val isIncoming: Boolean get() = direction == "incoming"

    companion object {
        fun from(o: JSONObject): CallInfo {
            val caller = CallParty.from(o.obj("caller"))
            val callee = CallParty.from(o.obj("callee"))
            // An absent or unrecognized direction becomes "incoming", which also makes the peer
            // fall back to the caller.
            val direction = o.str("direction")?.takeIf { it == "incoming" || it == "outgoing" } ?: "incoming"
            // Kind goes through CallFormat.kindOf, so it is only "video" or "voice"; a blank or
            // absent status becomes "ringing".
            return CallInfo(
                id = o.long("id"),
                conversationId = o.long("conversation_id"),
                kind = CallFormat.kindOf(o.str("kind")),
                status = o.str("status")?.takeIf { it.isNotBlank() } ?: "ringing",
                direction = direction,
                caller = caller,
                callee = callee,
                // Without an explicit peer, the other side is the caller for incoming calls, else the callee.
                peer = o.obj("peer")?.let(CallParty::from) ?: if (direction == "incoming") caller else callee,
                startedAt = o.str("started_at"),
                ringDeadlineAt = o.str("ring_deadline_at"),
                pickedUp = o.bool("picked_up", false),
                answeredAt = o.str("answered_at"),
                endedAt = o.str("ended_at"),
                durationS = o.intOrNull("duration_s"),
                endReason = o.str("end_reason"),
                serverTime = o.str("server_time"),
            )
        }
    }
}
