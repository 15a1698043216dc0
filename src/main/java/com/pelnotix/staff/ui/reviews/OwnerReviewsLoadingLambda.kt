/*
 * Owner reviews lazy-list item body drawing the reviews hero skeleton placeholder.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val OwnerReviewsLoadingLambda: @Composable() (LazyItemScope.() -> Unit) = {
    ReviewsHeroSkeleton()
}
