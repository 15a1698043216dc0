/*
 * Reads the loading flag and current row count from shared state each time it composes and passes
 * them, with a callback that asks the view model for the next page, to the reviews paging footer.
 */
package com.pelnotix.staff.ui.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelnotix.staff.ui.reviews.ReviewsPagingFooter

/** Footer that loads the next page of customers. */
internal class CustomersPagingFooter(
    private val vm: CustomersViewModel,
    private val state: State<CustomersState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val loadingMore = state.value.loadingMore
        val itemsSize = state.value.items.size
        ReviewsPagingFooter(
            loadingMore = loadingMore,
            itemCount = itemsSize,
            onLoadMore = { vm.loadMore() },
        )
    }
}
