/*
 * Renders the placeholder shown when the owner reviews list is empty, with title and body text
 * chosen from the current filter.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

@Composable
private fun LazyItemScope.EmptyItem(filter: MutableState<String>) {
    // Both texts read filter.value, so a filter change recomposes this item with matching wording.
    AqEmptyState(
        illustration = AqIllustration.EmptyReviews,
        title = reviewsOwnerEmptyTitle(filter.value),
        body = reviewsOwnerEmptyText(filter.value),
        modifier = Modifier.navigationBarsPadding(),
    )
}
