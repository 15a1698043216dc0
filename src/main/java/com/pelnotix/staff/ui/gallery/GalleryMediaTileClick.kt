/*
 * Tile click handler: plays a tap haptic on the view, then passes its fixed index to onOpen.
 */
package com.pelnotix.staff.ui.gallery

import android.view.View

import com.pelnotix.staff.ui.theme.AqHaptics

private class GalleryMediaTileClick(
    private val view: View,
    private val onOpen: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        AqHaptics.tap(view)
        onOpen(index)
    }
}
