package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelnotix.staff.ui.groupchat.GroupInfoErrorState

private class GalleryBodyErrorItem(
    private val err: String,
    private val vm: GalleryViewModel,
    private val tab: String,
) : (LazyItemScope, Composer, Int) -> Unit {
  override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
    // Re-runs unless the caller marks the inputs unchanged and the composer is skipping, in which
    // case the whole group is skipped.
    if (changed and 0x11 != 0x10 || !composer.skipping) {
      if (isTraceInProgress()) {
          traceEventStart(-1312693378,changed,-1,"com.pelnotix.staff.ui.gallery.GalleryBody.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GalleryScreen.kt:154)")
      }
      // Retry reloads the same tab, passing false as the second argument.
      GroupInfoErrorState(err, { vm.load(tab, false) }, null, "Could not load this list", composer, 0xc00, 0x4)
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
