package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.Message

/** One-line preview text for a message. */
fun threadMessagePreview(m: Message): String {
    // Tested first because a tombstone keeps its type while body and media are cleared.
    if (m.deleted) return "This message was deleted"
    if (m.type == "system") return m.system?.text ?: m.body ?: ""
    if (m.type == "image") return if (m.body.isNullOrBlank()) "📷 Photo" else "📷 ${m.body ?: ""}"
    if (m.type == "voice") return "🎤 Voice message"
    // The server media name comes first, then the local file name, then the fixed label.
    if (m.type == "file") return "📄 ${m.media?.name ?: m.localFileName ?: "Document"}"
    return if (m.body.isNullOrBlank()) "" else m.body ?: ""
}

/** Strip invisible bidi/zero-width chars from a display name. */
fun threadCleanName(s: String?): String =
    (s ?: "").filterNot { it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 || it.code in 0x200B..0x200F || it.code == 0x2060 || it.code == 0xFEFF }.trim()

/** Queued message: temp (negative) id + queued status. */
fun threadIsQueued(m: Message): Boolean = m.id < 0 && m.status == "queued"

/** Receipt-tick state. */
fun threadTickState(m: Message): String = when {
    // Failed wins over everything. Queued is tested before isPending, so it wins when both hold.
    m.isFailed -> "failed"
    threadIsQueued(m) -> "queued"
    m.isPending -> "sending"
    m.status == "read" -> "read"
    m.status == "delivered" -> "delivered"
    else -> "sent"
}

/** Within [minutes] of send? A zero or negative creation time counts as in-window. */
fun threadWithinMinutes(m: Message, minutes: Long): Boolean {
    if (m.createdMs <= 0L) return true
    // With minutes = 15 the limit is 900_000 ms. A createdMs in the future gives a negative age
    // and counts as in-window.
    return (System.currentTimeMillis() - m.createdMs) <= minutes * 60_000L
}

/** Tombstone replacing a deleted message in place: content cleared, marked deleted. */
fun threadTombstone(m: Message, deletedBy: String?): Message =
    m.copy(
        body = null,
        media = null,
        replyTo = null,
        reactions = emptyList(),
        deleted = true,
        deletedBy = deletedBy ?: m.deletedBy,
        pinned = false,
        mentions = emptyList()
    )

/**
 * Normalize a merged message list: server bubbles (id > 0) are deduplicated by
 * id and sorted ascending; temp bubbles (id < 0) follow in their original order,
 * except those whose clientUid already appears on a server bubble.
 * Returns a NEW list.
 */
fun threadNormalize(list: List<Message>): List<Message> {
    // Id 0 is neither server nor temp, so it is dropped. On duplicate ids the first one in list
    // order is kept.
    val server = list.filter { it.id > 0 }.distinctBy { it.id }.sortedBy { it.id }
    val serverUids = server.mapNotNull { it.clientUid }.toHashSet()
    // Temps without a clientUid are always kept. A temp -3 and server 42 that share a clientUid
    // leave only 42.
    val pending = list.filter { it.id < 0 && it.clientUid?.let { u -> u in serverUids } != true }
    return server + pending
}

/**
 * Merge [m] into the list. A message with the same id is replaced in place;
 * otherwise a temp bubble (id < 0) with the same clientUid is replaced in place;
 * otherwise [m] is appended. THEN normalize().
 */
fun threadMerge(list: List<com.pelnotix.staff.data.Message>, m: com.pelnotix.staff.data.Message): List<com.pelnotix.staff.data.Message> {
    val l = list.toMutableList()
    // The id match is tried first. A server copy of a temp has a new id, so it falls through to
    // the clientUid match.
    val byId = l.indexOfFirst { it.id == m.id }
    val uid = m.clientUid
    val byUid = if (uid != null) l.indexOfFirst { it.clientUid == uid && it.id < 0 } else -1
    when {
        // Same id: replace it, keeping what the new copy lacks.
        byId >= 0 -> {
            val prev = l[byId]
            // Only nulls in the new copy fall back to the old values. Every other field takes the
            // new value.
            l[byId] = m.copy(clientUid = m.clientUid ?: prev.clientUid,
                localPath = m.localPath ?: prev.localPath,
                starred = m.starred ?: prev.starred)
        }
        // Same clientUid on a temp bubble: replace it, carrying its local file over.
        byUid >= 0 -> {
            val prev = l[byUid]
            // The temp's localPath always wins here. The bubble takes the server id, and normalize
            // moves it to its sorted place.
            l[byUid] = m.copy(localPath = prev.localPath,
                starred = m.starred ?: prev.starred)
        }
        // New message - append.
        else -> l.add(m)
    }
    return threadNormalize(l)
}

/**
 * Apply a LOCAL status change to the temp bubble carrying [clientUid] only
 * (server bubbles untouched). A null clientUid is a no-op.
 */
fun threadLocalStatus(list: List<Message>, clientUid: String?, status: String): List<Message> {
    if (clientUid == null) return list
    // Every temp with this clientUid is updated, not just the first.
    return list.map { if (it.clientUid == clientUid && it.id < 0) it.copy(status = status) else it }
}

/** Mark the quote as deleted (text cleared) on messages quoting [messageId]. */
fun threadQuotesDeleted(list: List<Message>, messageId: Long): List<Message> =
    list.map { mi ->
        val r = mi.replyTo
        // Quotes already marked deleted are left unchanged.
        if (r != null && r.id == messageId && !r.deleted) mi.copy(replyTo = r.copy(preview = "", deleted = true)) else mi
    }

/**
 * Fold a freshly-seeded newest-page slice into the current rendered window,
 * keeping temp bubbles (id < 0).
 *
 * If the current list has no server messages or [latest] is empty, the result
 * is [latest] plus the temps. If [latestHasMore] and every id in [latest] is
 * above the highest server id held, [latest] replaces the server window;
 * otherwise the held server messages, [latest] and the temps are combined.
 * The result is normalised.
 */
fun threadApplyLatest(current: List<Message>, latest: List<Message>, latestHasMore: Boolean): List<Message> {
    val temps = current.filter { it.id < 0 }
    val curServer = current.filter { it.id > 0 }
    // An empty [latest] drops every held server message, leaving only the temps.
    if (curServer.isEmpty() || latest.isEmpty()) return threadNormalize(latest + temps)
    val anchorId = curServer.maxOf { it.id }
    val freshMinId = latest.minOf { it.id }
    // A seed starting above everything held, with more before it, would leave a
    // gap, so it replaces the held server messages.
    val newAbove = if (latestHasMore && freshMinId > anchorId) latest else curServer + latest
    return threadNormalize(newAbove + temps)
}
