/*
 * Turns subscription data into display strings and coloured status tags for the subscription
 * screens, and draws the grace-period warning banner. The text helpers are pure functions: the
 * status text and the grace text both build on subscribeDate and subscribeDays, so a change to
 * date or day wording shows up everywhere. The banner shows the grace text beside a Renew button
 * that only calls onRenew.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.data.SubscriptionEntry
import com.pelnotix.staff.data.SubscriptionInfo
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formats an ISO yyyy-MM-dd as "21 May 2026"; anything unparseable passes through. */
fun subscribeDate(date: String?, withYear: Boolean = true): String {
    // A null or blank date becomes an empty string, which subscribeGraceText checks to leave out
    // the "on <date>" part.
    if (date.isNullOrBlank()) return ""
    return try {
        // take(10) keeps just the date part of a longer timestamp, so "2026-05-21T10:00:00Z"
        // becomes "2026-05-21" and then "21 May 2026". Locale.ENGLISH keeps month names in English
        // whatever the device language.
        LocalDate.parse(date.trim().take(10)).format(
            DateTimeFormatter.ofPattern(if (withYear) "d MMM yyyy" else "d MMM", Locale.ENGLISH)
        )
    } catch (e: Exception) {
        // Unparseable input is returned as given, untrimmed.
        date
    }
}

fun subscribeDays(n: Int): String = if (n == 1) "1 day" else "$n days"

/** "USD 1,500" style price line, or null when no price was recorded. */
fun subscribePrice(amount: Double?, currency: String?): String? {
    if (amount == null) return null
    val number = try {
        // The pattern groups thousands and keeps up to two decimals without trailing zeros, so
        // 1500.0 gives "1,500" and 1500.5 gives "1,500.5". English symbols fix the comma and the
        // dot.
        DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.ENGLISH)).format(amount)
    } catch (e: Exception) {
        amount.toString()
    }
    // The currency is trimmed and upper-cased, so " usd" becomes "USD". A null or blank currency
    // leaves the bare number.
    val cur = currency?.trim()?.uppercase().orEmpty()
    return if (cur.isNotEmpty()) "$cur $number" else number
}

/**
 * Active is checked before grace, so an enabled subscription that is neither active nor in grace
 * is tagged Expired.
 */
fun subscribeStatusTag(sub: SubscriptionInfo?): SubscribeStatusTag? = when {
    sub == null || !sub.enabled || sub.status == "none" -> null
    sub.isActive -> SubscribeStatusTag("Active", AqTone.Success)
    sub.isGrace -> SubscribeStatusTag("Grace period", AqTone.Warning)
    else -> SubscribeStatusTag("Expired", AqTone.Danger)
}

fun subscribeStatusText(sub: SubscriptionInfo?): String = when {
    sub == null -> "Checking your subscription"
    !sub.enabled || sub.status == "none" -> "Your business does not use subscriptions"
    sub.isActive -> {
        val left = sub.daysLeft
        val until = subscribeDate(sub.until, withYear = false)
        when {
            left == null -> "Active until $until"
            // A daysLeft of zero or below while still active counts as the last day.
            left <= 0 -> "Active until $until · last day today"
            else -> "Active until $until · ${subscribeDays(left)} left"
        }
    }
    sub.isGrace -> {
        // A missing graceDaysLeft counts as 0, which reads as the last day of grace.
        val grace = sub.graceDaysLeft ?: 0
        if (grace <= 0) "Grace period · last day today"
        else "Grace period · ${subscribeDays(grace)} left"
    }
    // Not active, not in grace and no end date means the business never subscribed.
    sub.until.isNullOrBlank() -> "Not subscribed yet"
    else -> "Expired on ${subscribeDate(sub.until, withYear = false)}"
}

fun subscribeEntryKind(e: SubscriptionEntry): String = when (e.kind) {
    "manual_extend" -> "Marked as paid"
    "manual_end" -> "Ended by the owner"
    else -> "Payment request"
}

fun subscribeEntryTag(e: SubscriptionEntry): SubscribeStatusTag = when (e.status) {
    "approved" -> SubscribeStatusTag(if (e.kind == "request") "Approved" else "Done", AqTone.Success)
    "rejected" -> SubscribeStatusTag("Declined", AqTone.Danger)
    "cancelled" -> SubscribeStatusTag("Cancelled", AqTone.Neutral)
    else -> SubscribeStatusTag("Waiting", AqTone.Warning)
}

/** "Your subscription ended on 21 May — 2 days of grace left." */
fun subscribeGraceText(sub: SubscriptionInfo): String {
    val until = subscribeDate(sub.until, withYear = false)
    val grace = sub.graceDaysLeft ?: 0
    val left = if (grace <= 0) "today is the last day of grace."
    else "${subscribeDays(grace)} of grace left."
    // until is empty only for a null or blank date. An unparseable date still appears here as its
    // raw text.
    val head = if (until.isEmpty()) "Your subscription ended — "
    else "Your subscription ended on $until — "
    return head + left
}

/** Warning strip shown during the grace period, with a Renew button. */
@Composable
fun SubscribeGraceBanner(
    sub: SubscriptionInfo,
    onRenew: () -> Unit,
    modifier: Modifier = Modifier,
    padStatusBar: Boolean = false,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Aq.warningTint)
            .then(if (padStatusBar) Modifier.windowInsetsPadding(WindowInsets.statusBars) else Modifier)
            .heightIn(min = 52.dp)
            .padding(start = 16.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            AqIcons3.Clock,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Aq.warningText,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            subscribeGraceText(sub),
            modifier = Modifier.weight(1f),
            color = Aq.warningText,
            maxLines = 3,
            style = AqType.rowSubtitle,
        )
        Spacer(Modifier.width(8.dp))
        AqSecondaryButton("Renew", onRenew, compact = true)
    }
}
