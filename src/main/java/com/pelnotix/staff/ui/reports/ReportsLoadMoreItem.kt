package com.pelnotix.staff.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.ui.reviews.ReviewsPagingFooter

@Composable
internal fun LazyItemScope.ReportsLoadMoreItem(st: ReportsListState, vm: ReportsListViewModel) {
    // itemCount is the number of reports already in the list.
    ReviewsPagingFooter(
        loadingMore = st.loadingMore,
        itemCount = st.reports.size,
        onLoadMore = { vm.loadMore() },
    )
}
