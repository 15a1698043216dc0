/*
 * Shows the reports load error with the stored message, or empty text when there is none, plus a
 * retry that reloads the same status and query.
 */
package com.pelnotix.staff.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.ui.reviews.ReviewsErrorState

@Composable
internal fun LazyItemScope.ReportsErrorItem(
    st: ReportsListState,
    vm: ReportsListViewModel,
    status: String,
    query: String,
) {
    ReviewsErrorState(
        title = "Could not load the reports",
        message = st.error.orEmpty(),
        onRetry = { vm.load(status, query) },
    )
}
