package com.pelnotix.staff.ui.thread

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

private val URL_RE = Regex("(?i)\\b(?:https?://|www\\.)[^\\s<>\"']+")
private val EMAIL_RE = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")
// A run of digits with common separators, optionally leading with `+`. Requires a digit on both ends; the
// digit-count check below filters out numbers that are too short or too long.
private val PHONE_RE = Regex("(?<![\\w@./:])\\+?\\d[\\d ()\\-]{5,}\\d")

/** Moves [endExclusive] back past trailing punctuation that ends a sentence rather than a url. */
private fun trimUrlEnd(text: String, start: Int, endExclusive: Int): Int {
    var end = endExclusive
    while (end > start) {
        when (text[end - 1]) {
            ',', '.', '?', '!', ':', ';', '"', '\'' -> end--
            // A closing bracket is only outside the url when it isn't balanced inside it.
            ')', ']', '}' -> {
                val open = when (text[end - 1]) { ')' -> '('; ']' -> '['; else -> '{' }
                val body = text.substring(start, end)
                // A balanced bracket stays: in wiki/Foo_(bar) the ')' is kept because the body
                // holds its '('.
                if (body.count { it == open } >= body.count { it == text[end - 1] }) return end
                end--
            }
            else -> return end
        }
    }
    return end
}

/**
 * Find every url, email and phone number in [text]. URLs take priority — their ranges are recorded first and
 * an email/phone match overlapping an already-taken range is dropped, so a url containing an `@` isn't also
 * reported as an email. The returned list is sorted by position, ready for [buildLinkedText] and hit-testing.
 */
fun findLinks(text: String): List<LinkSpan> {
    // No url, email or phone match fits in under 5 characters.
    if (text.length < 5) return emptyList()
    val out = ArrayList<LinkSpan>()

    // Half-open ranges overlap when each starts before the other ends.
    fun isFree(start: Int, end: Int) = out.none { start < it.end && end > it.start }

    for (m in URL_RE.findAll(text)) {
        val start = m.range.first
        val end = trimUrlEnd(text, start, m.range.last + 1)
        if (end - start >= 4 && isFree(start, end)) out.add(LinkSpan(start, end, LinkKind.Url, text.substring(start, end)))
    }
    for (m in EMAIL_RE.findAll(text)) {
        val start = m.range.first
        val end = m.range.last + 1
        if (isFree(start, end)) out.add(LinkSpan(start, end, LinkKind.Email, text.substring(start, end)))
    }
    for (m in PHONE_RE.findAll(text)) {
        val start = m.range.first
        val end = m.range.last + 1
        val raw = text.substring(start, end)
        val digits = raw.count(Char::isDigit)
        // A plain number needs at least 9 digits; an international form (`+..`) needs 8. Neither may have more
        // than 15.
        val dialable = if (raw.startsWith("+")) digits in 8..15 else digits in 9..15
        if (!dialable || !isFree(start, end)) continue
        // Build the dial number — only `+` and digits survive, so `(917) 555-0134` calls as `9175550134`.
        val number = raw.filter { it.isDigit() || it == '+' }
        out.add(LinkSpan(start, end, LinkKind.Phone, number))
    }
    // Spans are added url, then email, then phone, so they must be sorted by position here.
    out.sortBy { it.start }
    return out
}

/** [text] with every link underlined in [color]. */
fun buildLinkedText(text: String, links: List<LinkSpan>, color: Color): AnnotatedString =
    buildAnnotatedString {
        append(text)
        for (link in links) addStyle(
            SpanStyle(color = color, textDecoration = TextDecoration.Underline),
            link.start, link.end,
        )
    }

/**
 * The link at [pos] within a laid-out [layout], or null when the tap missed every link. A link is only hit
 * when the tapped glyph itself sits inside it — tapping the whitespace after an url doesn't open it.
 */
fun linkAt(layout: TextLayoutResult, pos: Offset, links: List<LinkSpan>): LinkSpan? {
    val len = layout.layoutInput.text.length
    if (len == 0) return null
    val offset = layout.getOffsetForPosition(pos)
    // The offset snaps to the nearest character even for a tap past a line's end; the box check
    // below filters that out.
    val hit = links.firstOrNull { offset in it.start until it.end } ?: return null
    return try {
        // The offset may equal the text length, hence the clamp; 8 pixels of slack around the
        // glyph.
        val box = layout.getBoundingBox(offset.coerceIn(0, len - 1))
        if (box.inflate(8f).contains(pos)) hit else null
    } catch (_: Exception) {
        // If the box lookup throws, the offset match alone decides.
        hit
    }
}

/**
 * Hand a link off to the matching handler — the browser for urls, the mail app for emails, the dialler for
 * phones. Failures surface as a toast.
 */
fun openLink(ctx: Context, link: LinkSpan) {
    val intent = when (link.kind) {
        LinkKind.Url -> Intent(Intent.ACTION_VIEW, Uri.parse(
            if (link.target.startsWith("http", ignoreCase = true)) link.target else "https://${link.target}"))
        LinkKind.Email -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${link.target}"))
        LinkKind.Phone -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:${link.target}"))
    }
    try {
        ctx.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(ctx, "No app can open this link.", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        Toast.makeText(ctx, "Could not open this link.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * How many emoji a message is built of — zero when it is any other text at all, or longer than 40 characters
 * after trimming. A message counts only when it is nothing but emoji, separated by whitespace: `😂😂` is 2,
 * `lol 😂` is 0, `😂 nice` is 0.
 */
fun emojiOnlyCount(text: String): Int {
    val trimmed = text.trim()
    // The limit counts UTF-16 units, so most emoji take two of the 40.
    if (trimmed.isEmpty() || trimmed.length > 40) return 0
    var count = 0
    var pendingZwj = false
    var regionalRun = 0
    var i = 0
    while (i < trimmed.length) {
        val cp = trimmed.codePointAt(i)
        i += Character.charCount(cp)
        when {
            // A joiner never counts; it only merges the next emoji into the previous one.
            cp == 0x200D -> { pendingZwj = true; continue }
            // The emoji variation selector, the keycap mark and skin-tone modifiers ride along with the base emoji.
            cp == 0xFE0F || cp == 0x20E3 || cp in 0x1F3FB..0x1F3FF -> continue
            // Whitespace ends any flag pair or pending join.
            Character.isWhitespace(cp) -> { regionalRun = 0; pendingZwj = false; continue }
        }
        if (cp in 0x1F1E6..0x1F1FF) {
            // Regional indicators pair up into one flag; each pair counts once.
            if (regionalRun++ % 2 == 0) count++
            pendingZwj = false
            continue
        }
        regionalRun = 0
        // A digit, `#` or `*` followed by the keycap mark (optionally after the variation
        // selector) is a keycap emoji.
        val keycap = (cp in 0x30..0x39 || cp == 0x23 || cp == 0x2A) &&
            trimmed.startsWith("\u20E3", if (trimmed.startsWith("\uFE0F", i)) i + 1 else i)
        if (!keycap && !isEmojiCodePoint(cp)) return 0   // a letter, digit or bit of punctuation — not emoji-only
        // A ZWJ sequence (👨‍👩‍👧) is one glyph, so an emoji after a ZWJ joins the one before it.
        if (pendingZwj) { pendingZwj = false; continue }
        count++
    }
    return count
}

/** Code points treated as emoji, without a full emoji table. */
private fun isEmojiCodePoint(cp: Int): Boolean = when {
    cp in 0x1F000..0x1F9FF -> true // pictographs, emoticons, transport, supplemental arrows
    cp in 0x1FA00..0x1FAFF -> true // chess, game pieces, gestures in their newer blocks
    cp in 0x2600..0x27BF -> true   // misc symbols and dingbats (☀ ❤ ✨ …)
    cp in 0x2300..0x23FF -> true   // misc technical (⌚ ⏰ …)
    cp in 0x2B00..0x2BFF -> true   // stars and geometric shapes
    cp in 0x25AA..0x25FE -> true   // geometric shapes (▪ ▫ ▶ …)
    cp == 0xA9 || cp == 0xAE -> true // © ®
    cp == 0x203C || cp == 0x2049 -> true // ‼ ⁉
    cp == 0x2122 || cp == 0x2139 -> true // ™ ℹ
    cp in 0x2934..0x2935 -> true   // curved arrows
    cp == 0x3030 || cp == 0x303D -> true // 〰 〽
    cp == 0x3297 || cp == 0x3299 -> true // ㊗ ㊙
    else -> false
}
