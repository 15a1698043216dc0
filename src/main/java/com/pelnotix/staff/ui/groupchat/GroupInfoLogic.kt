package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.util.Fmt
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun groupInfoErrorText(e: Throwable, fallback: String): String = when (e) {
    is ApiException -> when {
        // Status 0 is reported as a lost connection rather than as a server error.
        e.status == 0 -> "No connection. Check the internet and try again."
        // Non-blank server messages are shown as sent. Messages starting "Request failed" give way
        // to the fallback.
        !e.message.isNullOrBlank() && !e.message!!.startsWith("Request failed") -> e.message!!
        else -> fallback
    }
    else -> fallback
}

internal fun groupInfoIsNotFound(e: Throwable) = e is ApiException && e.status == 404
internal fun groupInfoErrorCode(e: Throwable): String? = (e as? ApiException)?.code

// The same helpers in the receiver form most group view models call them in.
@JvmName("groupInfoErrorTextOf") internal fun Throwable.groupInfoErrorText(fallback: String): String = groupInfoErrorText(this, fallback)
@JvmName("groupInfoIsNotFoundOf") internal fun Throwable.groupInfoIsNotFound() = groupInfoIsNotFound(this)
@JvmName("groupInfoErrorCodeOf") internal fun Throwable.groupInfoErrorCode(): String? = groupInfoErrorCode(this)
@JvmName("groupInfoSafeMineOf") internal fun Message.groupInfoSafeMine(viewerKey: String?, viewerPrevKey: String? = null) =
    groupInfoSafeMine(this, viewerKey, viewerPrevKey)
@JvmName("groupInfoCleanNameOf") internal fun String?.groupInfoCleanName(): String = groupInfoCleanName(this)

/** A message is "mine" when it was sent by the viewer; re-derived here instead
 *  of trusting `mineFlag`. `viewerPrevKey` is passed on to `withPrevKey`
 *  whenever there is a viewer; null where it's unknown. */
internal fun groupInfoSafeMine(m: Message, viewerKey: String?, viewerPrevKey: String? = null): Message {
    if (!m.isGroup) return m
    val mine = viewerKey != null && m.sender?.key == viewerKey
    // Copy only on a mismatch, so a message that is already correct comes back as the same
    // instance.
    val mineFixed = if (m.mineFlag == mine) m else m.copy(mineFlag = mine)
    return if (viewerKey != null) mineFixed.withPrevKey(viewerPrevKey) else mineFixed
}

// ── formatting ─────────────────────────────────────────────────────────────

/** "20 Sep", with the year added when it isn't the current one. */
internal fun groupInfoDate(iso: String?): String {
    val ms = Fmt.parseIso(iso)
    // A time of zero or less renders as empty text.
    if (ms <= 0) return ""
    return try {
        val zone = ZoneId.systemDefault()
        val date = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        val pattern = if (date.year == LocalDate.now(zone).year) "d MMM" else "d MMM yyyy"
        date.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
    } catch (e: Exception) {
        ""
    }
}

internal fun groupInfoWhen(iso: String?): String {
    val ms = Fmt.parseIso(iso)
    return if (ms > 0) Fmt.listTime(ms) else ""
}

// ── text shaping ───────────────────────────────────────────────────────────

/** Strip the invisible characters (bidi marks, zero-width characters), then trim. */
internal fun groupInfoCleanName(s: String?): String {
    if (s.isNullOrEmpty()) return ""
    // Trimming after filtering lets a name made only of hidden marks and spaces end up empty.
    return buildString(s.length) {
        for (ch in s) {
            val c = ch.code
            // Embedding and override marks, isolates, zero-width space through the right-to-left
            // mark, the word joiner, and the BOM.
            val hidden = c in 0x202A..0x202E || c in 0x2066..0x2069 ||
                c in 0x200B..0x200F || c == 0x2060 || c == 0xFEFF
            if (!hidden) append(ch)
        }
    }.trim()
}

/** Stable seed for a member — the id when there is one, else a hash of the key. */
internal fun groupInfoSeed(m: MemberRef): Long = m.memberId ?: m.key.hashCode().toLong()

// ── per-row logic ──────────────────────────────────────────────────────────

/** The caption for a member: who they are, then online or how they joined;
 *  at most three parts. */
internal fun groupInfoMemberSubtitle(m: MemberRef, viewerKey: String?): String {
    val parts = mutableListOf<String>()
    // "You", a role and one status give at most three parts.
    if (viewerKey != null && m.key == viewerKey) parts += "You"

    if (m.anonymous) {
        parts += "Member"
    } else {
        parts += when {
            m.isStaff -> if (m.isCreator) "Staff · Creator" else "Staff"
            else -> "Customer"
        }
    }

    when {
        // Online wins over the join route and is never shown for anonymous members.
        !m.anonymous && m.online == true -> parts += "Online"
        m.joinedVia == "invite" || m.joinedVia == "request" -> parts += "Joined with the link"
    }

    return parts.take(3).joinToString(" · ")
}

/** The one-line body of a message. */
internal fun groupInfoMessageText(m: Message): String {
    if (m.deleted) {
        return when (m.deletedBy) {
            "admin" -> "This message was deleted by an admin"
            "owner" -> "This message was deleted by the owner"
            else -> "This message was deleted"
        }
    }
    if (m.isSystem) {
        // Blank system text falls back to the body, then to empty.
        return m.system?.text?.takeIf { it.isNotBlank() } ?: m.body.orEmpty()
    }
    val text = m.body?.trim().orEmpty()
    return when (m.type) {
        "image" -> if (text.isEmpty()) "Photo" else "Photo · $text"
        "file" -> {
            val name = m.media?.name?.takeIf { it.isNotBlank() } ?: "Document"
            if (text.isEmpty()) name else "$name · $text"
        }
        "voice" -> {
            val dur = m.media?.durationMs?.takeIf { it > 0 }
            if (dur != null) "Voice message · ${Fmt.duration(dur)}" else "Voice message"
        }
        else -> text
    }
}

/** A trimmed window of the text around the match. */
internal fun groupInfoSnippet(text: String, query: String, radius: Int = 42): String {
    val flat = text.replace('\n', ' ').replace('\r', ' ').trim()
    val q = query.trim()
    if (q.isEmpty()) return flat
    val hit = flat.indexOf(q, ignoreCase = true)
    // With no match (-1), or a match within the first radius characters, the whole text is kept.
    if (hit <= radius) return flat
    val from = (hit - radius).coerceAtLeast(0)
    // Start after the first space in the window so the leading word is not cut. For example, with
    // radius 42 and a hit at 100, the window starts at 58.
    val nextSpace = flat.indexOf(' ', from).takeIf { it in from until hit }
    val start = nextSpace?.plus(1) ?: from
    return "…" + flat.substring(start)
}
