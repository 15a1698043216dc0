/*
 * Shows the label detail's load error as a list item, with the current error text (or an empty
 * message when there is none) and a retry that reloads through the view model.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelnotix.staff.ui.reviews.ReviewsErrorState

internal class LabelDetailErrorItem(
    private val model: LabelDetailViewModel,
    private val state: State<LabelDetailState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        ReviewsErrorState(
            title = "Could not load this label",
            message = state.value.error ?: "",
            onRetry = { model.load(false) },
        )
    }
}
