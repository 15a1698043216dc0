/*
 * Builds the rating card's inputs from staff stats and the signed-in user, using zero reviews and
 * an empty week when stats are null.
 */
package com.pelnotix.staff.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelnotix.staff.data.StaffStats
import com.pelnotix.staff.data.User

@Composable
internal fun HomeSummarySection(user: State<User?>, stats: StaffStats?, onOpenReviews: () -> Unit) {
    // Prefer the stats figures; fall back to the signed-in user's rating.
    val avg = stats?.ratingAvg ?: user.value?.ratingAvg
    // A stats count of zero also falls back, so stats with 0 and a user with 12 give 12.
    val count = if (stats != null && stats.ratingCount > 0) stats.ratingCount else (user.value?.ratingCount ?: 0)
    HomeRatingCard(avg, count, stats?.reviewsWeek ?: 0, stats?.week ?: emptyList(), onOpenReviews)
}
