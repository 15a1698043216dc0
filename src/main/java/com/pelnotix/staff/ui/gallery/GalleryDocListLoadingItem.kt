package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.ui.groupchat.GroupInfoLoadingRow

/**
 * Row at the list end; composing it requests another page for the current item count.
 */
private class GalleryDocListLoadingItem(
    private val items: List<GalleryItem>,
    private val onMore: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
  override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
    if (changed and 0x11 != 0x10 || !composer.skipping) {
      if (isTraceInProgress()) {
          traceEventStart(1106651604,changed,-1,"com.pelnotix.staff.ui.gallery.GalleryDocList.<anonymous>.<anonymous>.<anonymous> (GalleryScreen.kt:378)")
      }
      // Asks for the next page whenever the list size changes
      LaunchedEffect(items.size, {
            // While this row stays composed, an unchanged size never requests twice; leaving and
            // re-entering composition requests again.
            onMore()
        }, composer, 0)
      // The spinner shows whether or not onMore finds anything more to load.
      GroupInfoLoadingRow(null, composer, 0, 1)
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
