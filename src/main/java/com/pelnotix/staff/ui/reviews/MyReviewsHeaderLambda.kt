/*
 * Lazy-list item body that draws a section heading titled for customer feedback.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.ui.theme.AqSectionHeader

internal val MyReviewsHeaderLambda: @Composable() (LazyItemScope.() -> Unit) = {
    AqSectionHeader(title = "What customers say")
}
