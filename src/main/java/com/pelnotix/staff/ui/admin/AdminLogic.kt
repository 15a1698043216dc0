package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.util.Fmt
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Pure logic for the platform-admin section: date and count formatting, validation,
 * message extraction, password generation and the shared copy texts.
 * Only what the admin screens need that doesn't already exist in Fmt lives here.
 */

// ── Fixed copy ──────────────────────────────────────────────────────────────────
const val ADMIN_CHAT_PRIVACY_COPY: String =
    "Private staff chats: the owner cannot open or search staff conversations, see message " +
        "previews, media or quoted messages in reports. The owner still sees counts, customers' " +
        "names, staff, broadcasts and groups they are a member of."

const val ADMIN_DEACTIVATE_COPY: String =
    "The owner and all staff are signed out and cannot sign in. Customers can no longer open their chat links."

const val ADMIN_OWNER_SIGNS_OUT_COPY: String =
    "This signs the owner out of the app and the website."

const val ADMIN_SHARE_YOURSELF_COPY: String =
    "Share these details with the owner yourself. Pelnotix does not send emails."

const val ADMIN_DEFAULTS_NOTE: String =
    "New businesses start with these values. Existing businesses keep their own settings."

// ── Failure → owner-friendly message ────────────────────────────────────────────

/** The server's `message` if it gave one, otherwise the screen's own fallback. */
fun adminMessage(e: Throwable, fallback: String): String {
    val api = e as? ApiException
    // Anything other than an ApiException, or one with a blank message, gets the fallback.
    return api?.message?.takeIf { it.isNotBlank() } ?: fallback
}

/** First server error per field, for inline form validation. */
fun adminFieldErrors(e: Throwable): Map<String, String> {
    val out = HashMap<String, String>()
    val errors = (e as? ApiException)?.errors ?: return out
    val keys = errors.keys()
    while (keys.hasNext()) {
        val k = keys.next()
        val arr = errors.optJSONArray(k)
        // A field's errors may come as an array of messages or as a single string. The first array
        // entry wins, otherwise the plain string is used, and a blank result leaves the field out
        // of the map.
        val first = if (arr != null) arr.optString(0, "") else errors.optString(k, "")
        if (first.isNotBlank()) out[k] = first
    }
    return out
}

/** Runs a call, capturing failures (except cancellation) as a Result. */
suspend inline fun <T> adminAttempt(crossinline block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as a
    // failed call.
    throw e
} catch (e: Exception) {
    Result.failure(e)
}

// ── Validation ──────────────────────────────────────────────────────────────────

/** Shape-only email check. */
fun adminLooksLikeEmail(raw: String): Boolean {
    val s = raw.trim()
    // The length is checked after trimming, and any inner space rejects the address.
    if (s.length !in 5..190 || s.contains(' ')) return false
    val at = s.indexOf('@')
    // There must be exactly one '@', and it must not be the first character.
    if (at <= 0 || at != s.lastIndexOf('@')) return false
    val domain = s.substring(at + 1)
    return domain.contains('.') && !domain.startsWith('.') && !domain.endsWith('.')
}

/** A plausible http(s) URL. */
fun adminLooksLikeUrl(raw: String): Boolean {
    val s = raw.trim().lowercase()
    val rest = when {
        s.startsWith("https://") -> s.removePrefix("https://")
        s.startsWith("http://") -> s.removePrefix("http://")
        else -> return false
    }
    val host = rest.substringBefore('/').substringBefore('?').substringBefore('#')
    return host.contains('.') && !host.contains(' ') && host.length >= 3 && s.length <= 500
}

// ── Password generation ─────────────────────────────────────────────────────────

private const val ADMIN_PW_UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ"   // no I, O
private const val ADMIN_PW_LOWER = "abcdefghijkmnpqrstuvwxyz"    // no l, o
private const val ADMIN_PW_DIGITS = "23456789"                   // no 0, 1

/**
 * A temporary password with at least one upper-case letter, one lower-case letter and one
 * digit; length is kept between 8 and 64. Ambiguous characters are excluded so it is easy
 * to read back to the owner.
 */
fun adminRandomPassword(length: Int = 12): String {
    val rng = SecureRandom()
    val all = ADMIN_PW_UPPER + ADMIN_PW_LOWER + ADMIN_PW_DIGITS
    val out = ArrayList<Char>()
    out.add(ADMIN_PW_UPPER[rng.nextInt(ADMIN_PW_UPPER.length)])
    out.add(ADMIN_PW_LOWER[rng.nextInt(ADMIN_PW_LOWER.length)])
    out.add(ADMIN_PW_DIGITS[rng.nextInt(ADMIN_PW_DIGITS.length)])
    // The length is clamped, so 4 gives 8 and 100 gives 64. The minimum is above three, so the
    // three guaranteed characters always fit.
    val target = length.coerceIn(8, 64)
    while (out.size < target) out.add(all[rng.nextInt(all.length)])
    // Fisher–Yates shuffle so the guaranteed characters are not always at the front.
    for (i in out.size - 1 downTo 1) {
        // j ranges over 0..i inclusive, which keeps every ordering equally likely.
        val j = rng.nextInt(i + 1)
        val tmp = out[i]; out[i] = out[j]; out[j] = tmp
    }
    return out.joinToString("")
}

/** The copy-ready login details block an admin shares with the owner (account created). */
fun adminLoginDetails(businessName: String, email: String, password: String, signInUrl: String): String = buildString {
    append("Your Pelnotix business: ").append(businessName).append('\n')
    append("Sign in: ").append(signInUrl).append('\n')
    append("Email: ").append(email).append('\n')
    append("Password: ").append(password).append('\n')
    append("You can also sign in with the Pelnotix Staff app.")
}

// ── Presentation helpers (only admin-specific ones) ─────────────────────────────

/** Singular/plural with a given count, e.g. "1 product", "7 members". */
fun adminPlural(n: Int, singular: String, plural: String? = null): String =
    if (n == 1) "1 $singular" else "$n ${plural ?: singular + "s"}"

/** A locale-formatted count, e.g. "12,480". */
fun adminCount(n: Int): String = try {
    // Grouping follows the device locale. On any formatting failure the bare digits are used.
    String.format(Locale.getDefault(), "%,d", n)
} catch (e: Exception) {
    n.toString()
}

/** A moment as a friendly relative phrase, or "Never" when there is none. */
fun adminAgo(iso: String?, never: String = "Never"): String {
    val t = Fmt.parseIso(iso)
    // A non-positive parse result counts as no date.
    return if (t > 0) Fmt.ago(t) else never
}

/** A date as "d MMM yyyy", or "" for no/garbled date (for the chat-privacy "Last changed …" line). */
fun adminDate(iso: String?): String {
    val t = Fmt.parseIso(iso)
    if (t <= 0) return ""
    return try {
        Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()))
    } catch (e: Exception) {
        ""
    }
}

// ── Chat-privacy sentences ──────────────────────────────────────────────────────

/** Confirmation title when toggling chat privacy. */
fun adminChatPrivacyConfirmTitle(enable: Boolean, businessName: String): String =
    if (enable) "Make staff chats private for ${businessName.ifBlank { "this business" }}?"
    else "Let the owner read staff chats again in ${businessName.ifBlank { "this business" }}?"

/** Confirmation body — the full sentence to enable; the plain-language reverse for off. */
fun adminChatPrivacyConfirmBody(enable: Boolean): String =
    if (enable)
        "Private staff chats: the owner cannot open or search staff conversations, see message " +
            "previews, media or quoted messages in reports. The owner still sees counts, customers' " +
            "names, staff, broadcasts and groups they are a member of. The owner is told that this " +
            "was set by the platform admin."
    else
        "The owner can open, search and read every staff conversation of this business again, " +
            "including older messages."

/** The "Last changed …" line, or "" when there is no record. */
fun adminChatPrivacyChanged(iso: String?): String {
    val d = adminDate(iso)
    // An empty date gives an empty line rather than a bare "Last changed ".
    return if (d.isEmpty()) "" else "Last changed $d"
}
