/*
 * Lazy-list item body showing the reviews hero skeleton as a loading placeholder.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val MyReviewsLoadingLambda: @Composable() (LazyItemScope.() -> Unit) = {
    ReviewsHeroSkeleton()
}
