package com.pelnotix.staff.ui.reviews

import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.util.Fmt
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale is fixed when the file loads.
 */
private val reviewsDateFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())
private val reviewsDateTimeFmt = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.getDefault())

/** "d MMM yyyy" from an ISO string, or "" when absent/invalid. */
fun reviewsDate(iso: String?): String {
    val ms = Fmt.parseIso(iso)
    if (ms <= 0) return ""
    return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(reviewsDateFmt)
}

/** "d MMM yyyy, HH:mm" — fuller timestamp, or "" when absent/invalid. */
fun reviewsDateTime(iso: String?): String {
    val ms = Fmt.parseIso(iso)
    if (ms <= 0) return ""
    return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(reviewsDateTimeFmt)
}

private fun reviewsPlural(n: Long, unit: String): String =
    if (n == 1L) "1 $unit ago" else "$n ${unit}s ago"

/** Relative time — "2 h ago" / "3 days ago" — falling back to the absolute
 *  date once it's 30 days or more old. Unparseable input yields "". */
fun reviewsAgo(iso: String?): String {
    val ms = Fmt.parseIso(iso)
    if (ms <= 0) return ""
    // Whole minutes, truncated; a future timestamp goes negative and reads "just now".
    val d = (System.currentTimeMillis() - ms) / 60000L
    val days = d / 1440L
    return when {
        d < 1 -> "just now"
        d < 60 -> "$d min ago"
        d < 1440 -> "${d / 60} h ago"
        // Any age from 24 h up to 47 h 59 min counts as "yesterday".
        days == 1L -> "yesterday"
        days < 7 -> "$days days ago"
        // 7–29 days map to 1–4 weeks, e.g. 20 days gives "2 weeks ago".
        days < 30 -> reviewsPlural(days / 7, "week")
        else -> reviewsDate(iso)
    }
}

fun reviewsErrorText(e: Exception, fallback: String): String {
    if (e is ApiException) {
        val message = e.message
        if (!message.isNullOrBlank()) return message
    }
    return fallback
}

fun reviewsFieldError(e: Exception, field: String, fallback: String): String {
    if (e is ApiException) {
        // Prefers the first message listed for this field, then the exception's message, then the
        // fallback.
        val arr = e.errors?.optJSONArray(field)
        val first = arr?.optString(0, "").orEmpty()
        if (first.isNotBlank()) return first
    }
    return reviewsErrorText(e, fallback)
}
