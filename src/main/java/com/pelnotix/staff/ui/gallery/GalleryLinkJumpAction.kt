/*
 * Wraps a gallery item and a callback so that calling it passes the item's message id.
 */
package com.pelnotix.staff.ui.gallery

import com.pelnotix.staff.data.GalleryItem

private class GalleryLinkJumpAction(
    private val onJump: (Long) -> Unit,
    private val item: GalleryItem,
) : () -> Unit {
    override fun invoke() {
        onJump(item.messageId)
    }
}
