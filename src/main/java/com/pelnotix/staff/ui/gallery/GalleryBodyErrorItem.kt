/*
 * Renders a lazy-list error item showing the stored message. Its retry action calls the view
 * model's load again for the same tab, passing false.
 */
package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.ui.groupchat.GroupInfoErrorState

internal class GalleryBodyErrorItem(
    private val err: String,
    private val vm: GalleryViewModel,
    private val tab: String,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
      GroupInfoErrorState(err, { vm.load(tab, false) }, title = "Could not load this list")
  }
}
