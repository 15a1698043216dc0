/*
 * Calling this passes the stored URL to the open callback.
 */
package com.pelnotix.staff.ui.gallery

private class GalleryLinkOpenAction(
    private val onOpen: (String) -> Unit,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        onOpen(url)
    }
}
