/*
 * Renders a loading row at the list's end. It calls onMore when the row first composes, and again
 * each time the item count changes while the row stays shown.
 */
package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.ui.groupchat.GroupInfoLoadingRow

private class GalleryDocListLoadingItem(
    private val items: List<GalleryItem>,
    private val onMore: () -> Unit,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
      // Asks for the next page whenever the list size changes
      LaunchedEffect(items.size) {
            onMore()
        }
      GroupInfoLoadingRow()
  }
}
