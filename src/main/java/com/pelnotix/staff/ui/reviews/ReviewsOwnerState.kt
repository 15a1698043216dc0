package com.pelnotix.staff.ui.reviews

import com.pelnotix.staff.data.RatingSummary
import com.pelnotix.staff.data.Review
import com.pelnotix.staff.data.StaffRow

/**
 * Owner Reviews state.
 */
data class ReviewsOwnerState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val summary: RatingSummary = reviewsEmptySummary(),
    val reviews: List<Review> = emptyList(),
    val hasMore: Boolean = false,
    val page: Int = 1,
    val error: String? = null,
    val staff: List<StaffRow> = emptyList(),
    val busyIds: Set<Long> = emptySet(),
)
