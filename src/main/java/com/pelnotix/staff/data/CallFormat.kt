package com.pelnotix.staff.data

import java.util.Locale

/**
 * Pure voice/video-call formatting and decision rules, with no Android dependencies.
 */
object CallFormat {

    /** "video" -> "video"; anything else (incl. null) -> "voice". */
    fun kindOf(raw: String?): String = if (raw?.trim()?.lowercase() == "video") "video" else "voice"

    /** Local-notification title for an INCOMING ring. */
    fun incomingTitle(kind: String): String = if (kind == "video") "Incoming video call" else "Incoming voice call"

    /** Local-notification title for a MISSED call. */
    fun missedTitle(kind: String): String = if (kind == "video") "Missed video call" else "Missed voice call"

    /** Local-notification title for an ONGOING/ACTIVE call. */
    fun ongoingTitle(kind: String): String = if (kind == "video") "Ongoing video call" else "Ongoing voice call"

    /** Customer-chat notification pill. Prefer the server `notifications` field; fall back to `push_state`; else "unknown". */
    fun notificationsOf(notifications: String?, pushState: String?): String {
        val n = notifications?.trim()?.lowercase()
        // Only these three values are accepted; any other value falls through to push_state.
        if (n != null && (n == "unknown" || n == "on" || n == "off")) return n
        val p = pushState?.trim()?.lowercase()
        // Any non-empty state other than "granted" counts as off, e.g. "inapp" or "default".
        if (!p.isNullOrEmpty()) return if (p == "granted") "on" else "off"
        return "unknown"
    }

    /** Reason line for a given fine-grained push_state. */
    fun notificationsReason(pushState: String?, pushPlatform: String?): String = when (pushState?.trim()?.lowercase()) {
        "granted" -> "Notifications are on"
        "default" -> "The customer has not turned on notifications"
        "denied" -> "The customer blocked notifications"
        "none" -> "The customer's notifications stopped working"
        "unsupported" -> if (pushPlatform == "ios") "Customer is on iPhone without the Home-Screen app" else "The customer's browser can't get notifications"
        "inapp" -> "The customer opened the link inside another app"
        else -> "Unknown"
    }

    /**
     * Data payload for an incoming call notification; all values are strings, optional
     * fields are only present when known.
     */
    fun incomingDataOf(c: CallInfo): Map<String, String> = buildMap {
        put("type", "call_incoming")
        put("call_id", c.id.toString())
        put("kind", c.kind)
        put("conversation_id", c.conversationId.toString())
        put("caller_name", c.peer.name)
        put("title", incomingTitle(c.kind))
        put("body", c.peer.name)
        // Absent optional fields are left out of the map rather than sent as empty strings.
        c.peer.avatarUrl?.let { put("caller_avatar_url", it) }
        c.ringDeadlineAt?.let { put("expires_at", it) }
        c.serverTime?.let { put("sent_at", it) }
    }

    /** True if this call-lifecycle event means the ring must STOP (answered/declined elsewhere, cancelled, missed, ended, busy). */
    fun endsRinging(eventType: String): Boolean = when (eventType) {
        "call.answered", "call.declined", "call.cancelled", "call.missed",
        "call.ended", "call.busy" -> true
        else -> false
    }

    /** Parse a comma-separated id blob into the positive longs, in order. */
    fun parseIds(raw: String?): List<Long> {
        // Non-numeric and non-positive entries are dropped, but duplicates are kept: "3, x,-1,3"
        // gives [3, 3].
        if (raw.isNullOrBlank()) return listOf()
        return raw.split(",")
            .mapNotNull { it.trim().toLongOrNull() }
            .filter { it > 0 }
    }

    /**
     * Join the positive ids into a comma-separated string, de-duplicated and keeping at most
     * the `max` newest (default 50; `<= 0` gives an empty string), oldest first.
     */
    fun joinIds(ids: List<Long>, max: Int = 50): String {
        val seen = LinkedHashSet<Long>()
        for (id in ids.asReversed()) { // keep newest occurrence, drop older duplicates
            if (id <= 0) continue
            // Once `max` ids are kept, older ones are skipped. Example: [1,2,3,2] with max 2 gives
            // "3,2".
            if (seen.size < max) seen.add(id)
        }
        // `seen` is newest-first; restore oldest->newest order and join.
        return seen.reversed().joinToString(",")
    }

    /**
     * SKEW-SAFE local ring deadline: rebase the wire ring window onto this device's clock using
     * the echoed sent_at (skew within 60 s is treated as tolerable).
     */
    fun localDeadlineMs(expiresAtMs: Long, sentAtMs: Long, nowMs: Long): Long {
        // A non-positive deadline always gives 0; without sent_at, the wire deadline is used as
        // is.
        if (expiresAtMs <= 0) return 0L
        if (sentAtMs <= 0) return expiresAtMs
        val skew = nowMs - sentAtMs
        // Skew also counts delivery delay. Example: expires 1_000_000, sent 940_000, now 1_030_000
        // gives skew 90_000, so the deadline becomes 1_090_000. Within ±60 s, expiresAt is
        // returned unchanged.
        return if (skew > 60_000L || skew < -60_000L) expiresAtMs + skew else expiresAtMs
    }
}
