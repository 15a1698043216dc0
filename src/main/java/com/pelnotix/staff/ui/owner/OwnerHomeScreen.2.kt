package com.pelnotix.staff.ui.owner

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.OwnerStats

// Small helpers for reading and writing long state values and for building the owner greeting,
// date, hero subtitle, weekday label and wait-time text.
private fun readLongState(state: MutableState<Long>): Long = state.value

private fun writeLongState(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readLongStateAlt(state: MutableState<Long>): Long = state.value

private fun writeLongStateAlt(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun ownerGreeting(): String {
    val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    return when {
        hour < 12 -> "Good morning"
        hour < 17 -> "Good afternoon"
        else -> "Good evening"
    }
}

/**
 * Yields an empty string on failure, which the subtitle then leaves out.
 */
private fun ownerTodayLabel(): String = try {
    java.time.LocalDate.now().format(
        java.time.format.DateTimeFormatter.ofPattern("EEEE d MMMM", java.util.Locale.getDefault())
    )
} catch (e: Exception) { "" }

private fun ownerHeroSubtitle(today: String, stats: OwnerStats?): String {
    val parts = mutableListOf<String>()
    if (today.isNotBlank()) parts.add(today)
    // Omitted when total is zero, avoiding "0 of 0".
    if (stats != null && stats.staffTotal > 0) {
        parts.add("${stats.staffOnline} of ${stats.staffTotal} staff online")
    }
    return parts.joinToString(" · ")
}

/**
 * Input must be an ISO date; anything unparseable falls back to its last five characters.
 */
private fun ownerWeekdayLabel(date: String): String = try {
    java.time.LocalDate.parse(date).dayOfWeek
        .getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.getDefault())
} catch (e: Exception) { date.takeLast(5) }

/**
 * Negative minutes also read "just now". Whole days drop the remainder, so 135 gives "2 h 15 min",
 * 120 gives "2 h" and 3000 gives "2 d".
 */
private fun ownerWaitText(minutes: Int): String =
    if (minutes < 1) "just now"
    else if (minutes < 60) "$minutes min"
    else if (minutes < 1440) {
        val h = minutes / 60; val m = minutes % 60
        if (m == 0) "$h h" else "$h h $m min"
    } else "${minutes / 1440} d"

/**
 * Negatives show as "0 m". Hours and days round down, so 90 gives "1 h".
 */
private fun ownerShortWait(minutes: Int): String =
    if (minutes < 60) "${minutes.coerceAtLeast(0)} m" else if (minutes < 1440) "${minutes / 60} h" else "${minutes / 1440} d"
