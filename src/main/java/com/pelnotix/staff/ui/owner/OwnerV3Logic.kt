package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.StaffSubscriptionState
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.data.SubscriptionEntry
import com.pelnotix.staff.util.Fmt

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

import org.json.JSONObject

// ----------------------------------------------------------------------------
//  Owner screens v3 — helpers.
//
//  Top-level functions for the edge cases (malformed dates, error-body parsing,
//  sentence building) the owner screens rely on.
// ----------------------------------------------------------------------------

/**
 * Run a call and return its Result — except that cancellation is NOT swallowed.
 *
 * Failures are caught as `Exception` and turned into [Result.failure];
 * cancellation is rethrown.
 */
suspend fun <T> ownerV3Attempt(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Structured concurrency: a cancelled load must keep cancelling.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

// ---- Error mapping ----------------------------------------------------------
//
// These read the real `message` off an [ApiException], keep its `code`, surface
// per-field validation errors, and fall back to a caller-supplied phrase only
// when there is no text.

/** The server's own message for a failed call, or [fallback] if there isn't one. */
fun ownerV3Message(e: Throwable, fallback: String): String =
    (e as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: fallback

/** The `code` of a failed call, if any — used to branch screens on stable codes. */
fun ownerV3Code(e: Throwable): String? = (e as? ApiException)?.code

/** The HTTP status of a failed call, or 0 when it never reached the server. */
fun ownerV3Status(e: Throwable): Int = (e as? ApiException)?.status ?: 0

/**
 * Per-field validation errors from a failed call, keyed by field name. The first
 * message for each field wins. Empty when the call didn't fail with field errors.
 */
fun ownerV3FieldErrors(e: Throwable): Map<String, String> {
    val out = HashMap<String, String>()
    val errs = (e as? ApiException)?.errors ?: return out
    for (k in errs.keys()) {
        val arr = errs.optJSONArray(k)
        // A field's errors may be an array, which gives its first item, or a plain string. Blank
        // messages are skipped, so that field has no entry.
        val first = if (arr != null) arr.optString(0, "") else errs.optString(k, "")
        if (first.isNotBlank()) out[k] = first
    }
    return out
}

// ---- Dates ------------------------------------------------------------------

private fun ownerV3ParseDay(ymd: String?): LocalDate? {
    if (ymd.isNullOrBlank()) return null
    return try {
        // Only the first 10 characters are parsed, so a full timestamp like "2026-07-14T09:30:00Z"
        // reads as its day.
        LocalDate.parse(ymd.trim().take(10))
    } catch (_: Exception) {
        null
    }
}

/** `2026-07-14` → "14 Jul" (the year is added when it isn't the current one). Unparseable input gives "". */
fun ownerV3Day(ymd: String?): String {
    val d = ownerV3ParseDay(ymd) ?: return ""
    return try {
        // The year is dropped only when it matches the current year by the device clock.
        val pattern = if (d.year == LocalDate.now().year) "d MMM" else "d MMM yyyy"
        d.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
    } catch (_: Exception) {
        // If formatting fails, the raw input is shown instead.
        ymd ?: ""
    }
}

/** `start`/`end` → "1 Jul – 14 Jul". Either side may be missing. */
fun ownerV3Period(start: String?, end: String?): String {
    val a = ownerV3Day(start)
    val b = ownerV3Day(end)
    return when {
        a.isNotEmpty() && b.isNotEmpty() -> "$a – $b"
        a.isNotEmpty() -> "From $a"
        b.isNotEmpty() -> "Until $b"
        else -> ""
    }
}

/** Relative time with a caller-supplied fallback for missing or unparseable input. */
fun ownerV3Ago(iso: String?, never: String = ""): String {
    // A result of zero or less from parseIso counts as missing, and the caller's fallback is
    // returned.
    val m = Fmt.parseIso(iso)
    return if (m > 0L) Fmt.ago(m) else never
}

// ---- Numbers & money --------------------------------------------------------

/**
 * "USD 1,500"-style money. [amount] null → "".
 * Whole numbers drop the decimals; everything else keeps two.
 */
fun ownerV3Money(amount: Double?, currency: String?): String {
    if (amount == null) return ""
    val nf = NumberFormat.getNumberInstance(Locale.US)
    // Whole amounts show no decimals, e.g. 1500.0 → "1,500", and any fraction shows two, e.g.
    // 1500.5 → "1,500.50". Locale.US keeps comma grouping and a dot decimal on every device.
    nf.minimumFractionDigits = if (amount % 1.0 == 0.0) 0 else 2
    nf.maximumFractionDigits = 2
    val n = nf.format(amount)
    val cur = (currency ?: "").trim().uppercase(Locale.ROOT)
    return if (cur.isEmpty()) n else "$cur $n"
}

/** Pre-fill for the amount field — no group separators, so it parses back. */
fun ownerV3AmountInput(amount: Double?): String {
    if (amount == null) return ""
    // Whole amounts below 1e12 are written as plain integers, e.g. 1500.0 → "1500". Larger or
    // fractional amounts use two decimals, e.g. 12.5 → "12.50", with a dot so the text parses
    // back.
    return if (amount % 1.0 == 0.0 && amount < 1e12) {
        amount.toLong().toString()
    } else {
        String.format(Locale.US, "%.2f", amount)
    }
}

/**
 * Only exactly 1 is singular, so 0 → "0 days".
 */
fun ownerV3Days(n: Int): String = if (n == 1) "1 day" else "$n days"

// ---- Staff members ----------------------------------------------------------

/**
 * The subscription line shown under a staff name on the roster. Null when there
 * is no subscription state or its status is not one of the known ones.
 */
fun ownerV3SubLine(sub: StaffSubscriptionState?): String? {
    if (sub == null) return null
    return when (sub.status) {
        "active" -> ownerV3Day(sub.until).let {
            if (it.isEmpty()) "Active" else "Active · until $it"
        }
        "grace" -> {
            // Days left are counted from today's local date. A graceUntil of today gives 0, which
            // shows "0 days left". A past or unparseable date gives a negative count, which shows
            // the plain "Grace period".
            val graceDays = ownerV3ParseDay(sub.graceUntil)?.let {
                try {
                    (it.toEpochDay() - LocalDate.now().toEpochDay()).toInt()
                } catch (_: Exception) {
                    -1
                }
            } ?: -1
            if (graceDays >= 0) "Grace · ${ownerV3Days(graceDays)} left" else "Grace period"
        }
        "expired" -> if (!sub.until.isNullOrBlank()) "Expired" else "Not subscribed"
        else -> null
    }
}

/** The longer version of the subscription line. Never blank for a known status. */
fun ownerV3SubSentence(sub: StaffSubscriptionState?): String {
    if (sub == null) return ""
    return when (sub.status) {
        "active" -> {
            val until = ownerV3Day(sub.until)
            val left = sub.daysLeft
            val head = if (until.isEmpty()) "Active" else "Active until $until"
            when (left) {
                null -> head
                // Zero days left is treated as the last day, not as ended.
                0 -> "$head · last day today"
                else -> "$head · ${ownerV3Days(left)} left"
            }
        }
        "grace" -> {
            val until = ownerV3Day(sub.until)
            val grace = ownerV3Day(sub.graceUntil)
            val head = if (until.isEmpty()) "Ended" else "Ended on $until"
            if (grace.isEmpty()) "$head · in the grace period" else "$head · can chat until $grace"
        }
        "expired" -> {
            if (!sub.until.isNullOrBlank()) {
                "Ended on ${ownerV3Day(sub.until)}. They cannot chat until they renew."
            } else {
                "Never subscribed. They cannot chat until you approve a payment or mark them as paid."
            }
        }
        // Any other status is reported as the subscription being off.
        else -> "Staff subscription is off."
    }
}

// ---- Payment history --------------------------------------------------------

/** The row title: who asked, or what the owner did. Never the raw enum. */
fun ownerV3KindLabel(kind: String): String = when (kind) {
    "manual_extend" -> "Marked as paid"
    "manual_end" -> "Ended"
    else -> "Payment request"
}

fun ownerV3EntryStatusLabel(status: String): String = when (status) {
    "pending" -> "Waiting"
    "approved" -> "Approved"
    "rejected" -> "Declined"
    "cancelled" -> "Cancelled"
    else -> status.replaceFirstChar { it.uppercase() }
}

/** A payment request from staff that the owner hasn't answered yet. */
fun ownerV3IsPending(e: SubscriptionEntry): Boolean =
    e.kind == "request" && e.status == "pending"

// ---- Consequence copy -------------------------------------------------------

/** The line shown next to the staff-chat toggle when the owner flips it ON. */
fun ownerV3TurnOnCopy(expired: Int): String {
    // Only a count of exactly 1 takes the singular form.
    val who = if (expired == 1) "1 staff member" else "$expired staff members"
    return "$who will need to subscribe before they can chat again. " +
        "Staff you added yourself start as expired unless you mark them as paid."
}

// ---- Owner badge count ------------------------------------------------------

/**
 * Writes the owner's pending request counts into the cached account JSON.
 * Does nothing when both counts are null, the account isn't an owner's, or the
 * cached JSON can't be read. Negative counts are stored as 0.
 */
fun ownerV3StoreCounts(store: Store, staffJoin: Int?, subscription: Int?) {
    // With neither count given there is nothing to write, so the cached account is not rewritten.
    if (staffJoin == null && subscription == null) return
    // Unreadable JSON or a failed write is ignored, so the badge keeps its old counts.
    try {
        val json = store.accountJson ?: return
        val account = JSONObject(json)
        if (account.optString("role", "") != "owner") return
        // A missing requests object starts both counts at 0, so the count not passed in is still
        // present.
        val requests = account.optJSONObject("requests")
            ?: JSONObject().put("staff_join", 0).put("subscription", 0)
        // A null count leaves the stored value unchanged.
        if (staffJoin != null) requests.put("staff_join", staffJoin.coerceAtLeast(0))
        if (subscription != null) requests.put("subscription", subscription.coerceAtLeast(0))
        account.put("requests", requests)
        store.setAccount(account)
    } catch (_: Exception) {
    }
}

// ---- The owner prompt -------------------------------------------------------

/** Consequence copy for the reset action — honest that the previous link dies at once. */
const val OWNER_V3_JOIN_RESET_COPY =
    "The old link stops working right away."

// ---- Staff-chat subscription page ------------------------------------------

/**
 * One-line description for the page. Honest about operation: staff get a payment
 * NOTE and the owner approves it — nothing is charged through this app.
 */
const val OWNER_V3_SUB_EXPLAINER =
    "Staff send you a payment note or screenshot. You approve it and their access is extended. Nothing is charged online."
