/*
 * Indexed owner reviews item body; every index draws the same row skeleton.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val OwnerReviewsRowLambda: @Composable() (LazyItemScope.(Int) -> Unit) = {
    ReviewsRowSkeleton()
}
