/*
 * Click action that passes the stored gallery item's message id to the jump callback.
 */
package com.pelnotix.staff.ui.gallery

import com.pelnotix.staff.data.GalleryItem

private class GalleryDocListJumpAction(
    private val onJump: (Long) -> Unit,
    private val item: GalleryItem,
) : () -> Unit {
  override fun invoke() {
    onJump(item.messageId)
  }
}
