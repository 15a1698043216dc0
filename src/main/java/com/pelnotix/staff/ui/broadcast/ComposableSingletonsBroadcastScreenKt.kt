/*
 * Keeps fixed lazy-list item lambdas in one object so each use passes the same instance.
 */
package com.pelnotix.staff.ui.broadcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.reviews.ReviewsCardSkeleton
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

/** Composable list entries shared by the broadcast screen. */
object ComposableSingletonsBroadcastScreenKt {

    /**
     * Single placeholder row: a skeleton card 56 dp high.
     */
    internal val loadingHeader: @Composable LazyItemScope.() -> Unit = {
        ReviewsCardSkeleton(height = 56.dp)
    }

    /**
     * Ignores the item index, so every row draws the same skeleton.
     */
    internal val loadingCards: @Composable LazyItemScope.(Int) -> Unit = {
        ReviewsCardSkeleton(3)
    }

    /**
     * Fixed empty-search illustration, title and hint.
     */
    internal val emptyFilter: @Composable LazyItemScope.() -> Unit = {
        AqEmptyState(
            AqIllustration.EmptySearch,
            "Nothing here",
            "No broadcast has this state. Pick another filter.",
        )
    }
}
