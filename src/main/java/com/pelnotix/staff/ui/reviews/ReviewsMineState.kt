/*
 * Holds one immutable snapshot of the reviews screen: a rating summary, a paged review list, and
 * flags for loading, refreshing and loading more.
 */
package com.pelnotix.staff.ui.reviews

import com.pelnotix.staff.data.RatingSummary
import com.pelnotix.staff.data.Review

/**
 * Defaults describe the state before the first load: loading is true, page is 1, no reviews, no
 * error, and no further pages.
 */
data class ReviewsMineState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val summary: RatingSummary = reviewsEmptySummary(),
    val reviews: List<Review> = emptyList(),
    val hasMore: Boolean = false,
    val page: Int = 1,
    val error: String? = null,
    /** Why the last next-page request failed; null while none has. */
    val moreError: String? = null,
)
