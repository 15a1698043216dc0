package com.pelnotix.staff.data

/**
 * A page of reviews with their rating summary and whether more pages follow.
 */
data class ReviewPage(
    val summary: RatingSummary,
    val reviews: List<Review>,
    val hasMore: Boolean,
)
