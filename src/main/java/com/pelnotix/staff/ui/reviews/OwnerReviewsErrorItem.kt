/*
 * Shows the load error inside the reviews list, with a retry that reloads for the active staff and
 * filter.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
private fun LazyItemScope.ErrorItem(
    st: State<ReviewsOwnerState>,
    vm: ReviewsOwnerViewModel,
    activeStaff: Long?,
    filter: MutableState<String>,
) {
    // A null error is shown as an empty message.
    ReviewsErrorState(
        title = "Could not load the reviews",
        message = st.value.error ?: "",
        onRetry = { vm.load(activeStaff, filter.value) },
    )
}
