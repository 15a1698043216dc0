package com.pelnotix.staff.util

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Shared text formats for times, sizes, names and countries. */
object Fmt {
    private val clockFmt = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
    private val dayFmt = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())
    private val yearDayFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())

    /** Epoch millis of an ISO-8601 time, or 0 when it is absent or can't be read. */
    fun parseIso(iso: String?): Long {
        val s = iso?.trim().orEmpty()
        if (s.isEmpty()) return 0L
        return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
            .recoverCatching { Instant.parse(s).toEpochMilli() }
            .recoverCatching { java.time.LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
            .getOrDefault(0L)
    }

    /** Up to two capital initials of a name: "Sara Khan" → "SK". */
    fun initials(name: String): String =
        name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
            .joinToString("") { it.first().uppercase() }

    /** A two-letter country code as its flag emoji, or "" when there is none. */
    fun flag(countryCode: String?): String {
        val c = countryCode?.trim()?.uppercase().orEmpty()
        if (c.length != 2 || !c.all { it in 'A'..'Z' }) return ""
        return c.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }

    private fun local(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())

    /** "14:05". */
    fun clock(ms: Long): String = local(ms).format(clockFmt)

    /** "Today", "Yesterday", "12 Mar", or "12 Mar 2024" in another year. */
    fun dayLabel(ms: Long): String {
        val d = local(ms).toLocalDate()
        val today = LocalDate.now()
        return when {
            d == today -> "Today"
            d == today.minusDays(1) -> "Yesterday"
            d.year == today.year -> local(ms).format(dayFmt)
            else -> local(ms).format(yearDayFmt)
        }
    }

    /** A chat-list stamp: the time today, "Yesterday", else the day. */
    fun listTime(ms: Long): String =
        if (local(ms).toLocalDate() == LocalDate.now()) clock(ms) else dayLabel(ms)

    /** "just now", "5 min ago", "3 h ago", "2 days ago", then the day. */
    fun ago(ms: Long): String {
        val mins = (System.currentTimeMillis() - ms) / 60_000L
        return when {
            mins < 1 -> "just now"
            mins < 60 -> "$mins min ago"
            mins < 24 * 60 -> "${mins / 60} h ago"
            mins < 7 * 24 * 60 -> (mins / (24 * 60)).let { if (it == 1L) "1 day ago" else "$it days ago" }
            else -> dayLabel(ms)
        }
    }

    /** "Last seen 5 min ago". */
    fun lastSeen(ms: Long): String = "Last seen ${ago(ms)}"

    /** "0:42" or "1:02:03"; an unknown length reads "0:00". */
    fun duration(ms: Long?): String {
        val s = ((ms ?: 0L) / 1000L).coerceAtLeast(0L)
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }

    /** "512 B", "1.4 KB", "3.2 MB". */
    fun bytes(n: Long): String = when {
        n < 1024 -> "$n B"
        n < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", n / 1024.0)
        n < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.1f GB", n / (1024.0 * 1024 * 1024))
    }
}
