/*
 * Composes one review row by index, linking the card's hide toggle to the view model and its busy
 * flag to the pending ids in state.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelnotix.staff.data.Review

/** Review card with the hidden toggle; busy while the review's id is pending. */
private class ReviewItemContent(
    private val items: List<Review>,
    private val activeStaff: Long?,
    private val vm: ReviewsOwnerViewModel,
    private val st: State<ReviewsOwnerState>,
) {
    /**
     * Receives the LazyItemScope as a parameter so animateItem is reachable; i must index into
     * items.
     */
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val review = items[i]
        scope.run {
            Box(Modifier.animateItem(), contentAlignment = Alignment.TopStart) {
                // onToggle asks for the opposite of the review's current hidden flag.
                ReviewsItemCard(
                    review = review,
                    staffNameUnavailable = activeStaff == null,
                    busy = st.value.busyIds.contains(review.id),
                    onToggle = { vm.setHidden(review, !review.hidden) },
                )
            }
        }
    }
}
