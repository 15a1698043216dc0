/*
 * Renders the empty-state view for the given tab as a single lazy-list item.
 */
package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class GalleryBodyEmptyItem(
    private val tab: String,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
      GalleryEmpty(tab)
  }
}
