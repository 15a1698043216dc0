/*
 * Draws the week chart from stats, or a neutral empty-state message instead when the week list has
 * no entries, so HomeWeekChart is never given an empty list.
 */
package com.pelnotix.staff.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.data.StaffStats
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.reviews.ReviewsInlineEmpty
import com.pelnotix.staff.ui.theme.AqTone

@Composable
internal fun ColumnScope.HomeWeekSection(stats: StaffStats) {
    if (stats.week.isEmpty()) {
        ReviewsInlineEmpty(
            AqIcons3.chart,
            "No chats this week yet",
            "New chats from your link show up here.",
            AqTone.Neutral,
        )
    } else {
        HomeWeekChart(stats.week)
    }
}
