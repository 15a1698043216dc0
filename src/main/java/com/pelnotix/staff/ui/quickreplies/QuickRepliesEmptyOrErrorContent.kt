/*
 * Fills a lazy list item for when no quick replies are shown. Depending on loadError it shows
 * either a load error with a retry or an invitation to add the first reply. It reads state.value
 * while composing, so it recomposes when loadError changes.
 */
package com.pelnotix.staff.ui.quickreplies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.pelnotix.staff.ui.reviews.ReviewsErrorState
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

private class QuickRepliesEmptyOrErrorContent(
    private val model: QuickRepliesViewModel,
    private val openAdd: () -> Unit,
    private val state: State<QuickRepliesState>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        val error = state.value.loadError
        if (error != null) {
            // A non-null loadError is shown as the message, and retry calls model.load again.
            ReviewsErrorState(
                title = "Could not load your quick replies",
                message = error,
                onRetry = model::load,
            )
        } else {
            // Reached only when loadError is null. The action button calls openAdd.
            AqEmptyState(
                illustration = AqIllustration.EmptyChats,
                title = "No quick replies yet",
                body = "Save the answers you give most often, like opening hours or prices. One tap sends them.",
                actionLabel = "Add a quick reply",
                onAction = openAdd,
            )
        }
    }
}
