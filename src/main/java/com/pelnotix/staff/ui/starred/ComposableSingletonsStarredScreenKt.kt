package com.pelnotix.staff.ui.starred

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqSkeletonList

/**
 * Hoists composable lambdas out of composition scopes so they are stable
 * across recompositions.
 */
object ComposableSingletonsStarredScreenKt {
  /**
   * Six 36dp rows give a fixed 216dp placeholder; the LazyItemScope receiver means it runs only
   * inside a lazy list item.
   */
  internal val skeleton: @Composable LazyItemScope.() -> Unit =
      {
      // Skeleton placeholder rows.
      AqSkeletonList(
        rows = 6,
        rowHeight = 36.dp
      )
      Unit
    }

  /**
   * The 32dp top padding keeps this message clear of the list's top edge.
   */
  internal val empty: @Composable LazyItemScope.() -> Unit =
      {
      // Empty state shown when there are no starred messages.
      AqEmptyState(
        illustration = AqIllustration.EmptyStarred,
        title = "No starred messages",
        body = "Tap and hold a message, then tap the star to keep it here.",
        modifier = Modifier.padding(top = 32.dp)
      )
      Unit
    }
}
