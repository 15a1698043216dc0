/*
 * Builds a lazy-list item for a failed label load that shows the state's current error text and
 * offers a retry through the view model.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelnotix.staff.ui.reviews.ReviewsErrorState

@Suppress("FunctionName")
internal fun LabelsScreenErrorItem(
    vm: LabelsListViewModel,
    st: State<LabelsListState>,
): @Composable LazyItemScope.() -> Unit = {
    ReviewsErrorState("Could not load your labels", st.value.error ?: "", {
        vm.load(false)
    })
}
