/*
 * Renders the paging footer under the label's members, reading loadingMore and the member count
 * from state on each recomposition and asking the view model for another page.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelnotix.staff.ui.reviews.ReviewsPagingFooter

internal class LabelLoadMoreFooter(
    private val model: LabelDetailViewModel,
    private val state: State<LabelDetailState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        ReviewsPagingFooter(
            loadingMore = state.value.loadingMore,
            itemCount = state.value.members.size,
            onLoadMore = { model.loadMore() },
        )
    }
}
