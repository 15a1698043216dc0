/*
 * Places the paging footer in the lazy list, calling loadMore on the view model when triggered.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Paging footer with the load-more action. */
@Composable
private fun LazyItemScope.FooterItem(st: State<ReviewsOwnerState>, vm: ReviewsOwnerViewModel) {
    // Both values are read from st.value on each recomposition.
    ReviewsPagingFooter(st.value.loadingMore, st.value.reviews.size, { vm.loadMore() })
}
