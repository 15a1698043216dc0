package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.OwnerStats
import com.pelnotix.staff.ui.common.RatingStars
import com.pelnotix.staff.ui.common.ratingText
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqType

// Rating card: the average rating with its stars and review count, and a row of weekly
// chat counts with a sparkline.
@Composable
private fun OwnerRatingCard(stats: OwnerStats, onClick: () -> Unit) {
    // Headline average alongside a week-at-a-glance sparkline.
    val weekTotal = stats.week.sumOf { it.count }
    AqCard(onClick = onClick, corner = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This column takes whatever width remains after the fixed 12dp gap and the 132dp
            // sparkline.
            Column(Modifier.weight(1f)) {
                // With no ratings a dash replaces the average, so an average over zero reviews
                // never reads as a real score.
                Text(
                    if (stats.ratingCount > 0) ratingText(stats.ratingAvg) else "–",
                    color = Aq.text,
                    style = AqType.statBig,
                )
                Spacer(Modifier.height(4.dp))
                // Same guard as the headline: the stars get null rather than an average when the
                // count is zero.
                RatingStars(rating = if (stats.ratingCount > 0) stats.ratingAvg else null, size = 18.dp)
                Spacer(Modifier.height(6.dp))
                Text(
                    when (stats.ratingCount) {
                        0 -> "No ratings yet"
                        1 -> "1 review from customers"
                        else -> "${stats.ratingCount} reviews from customers"
                    },
                    color = Aq.muted,
                    style = AqType.callout,
                )
            }
            Spacer(Modifier.width(12.dp))
            OwnerSparkline(stats.week, Modifier.width(132.dp).height(60.dp))
        }
        Spacer(Modifier.height(14.dp)); OwnerDivider(); Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("New chats this week", color = Aq.text, style = AqType.calloutStrong)
            // The total sums every slot in the week, e.g. counts 3, 0, 5 give " · 8"; an empty
            // week gives 0.
            Text(" · $weekTotal", color = Aq.muted, style = AqType.callout)
            // The weighted spacer pushes today's message count to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "${ownerPlural(stats.todayMessages, "message")} today",
                color = Aq.accentText, style = AqType.callout, maxLines = 1,
            )
        }
        // Day row: one weekday label per slot, the last one highlighted.
        if (stats.week.isNotEmpty()) {
            // An empty week draws neither this gap nor the day row.
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                stats.week.forEachIndexed { i, d ->
                    val last = i == stats.week.size - 1
                    // Equal weights give each label the same share of the width, a seventh each
                    // for seven slots.
                    Text(
                        ownerWeekdayLabel(d.date),
                        modifier = Modifier.weight(1f),
                        color = if (last) Aq.accentText else Aq.textMuted,
                        textAlign = TextAlign.Center,
                        style = AqType.caption,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
