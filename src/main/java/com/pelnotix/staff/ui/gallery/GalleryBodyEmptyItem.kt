package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Renders GalleryEmpty for the captured tab and holds no other state.
 */
private class GalleryBodyEmptyItem(
    private val tab: String,
) : (LazyItemScope, Composer, Int) -> Unit {
  override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
    // Unchanged inputs while the composer is skipping jump straight to the group end.
    if (changed and 0x11 != 0x10 || !composer.skipping) {
      if (isTraceInProgress()) {
          traceEventStart(941598813,changed,-1,"com.pelnotix.staff.ui.gallery.GalleryBody.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GalleryScreen.kt:157)")
      }
      GalleryEmpty(tab, composer, 0)
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
