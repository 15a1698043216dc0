/*
 * Click action that hands the stored link to the open callback.
 */
package com.pelnotix.staff.ui.gallery

private class GalleryDocListOpenAction(
    private val onOpen: (String) -> Unit,
    private val link: String,
) : () -> Unit {
  override fun invoke() {
    onOpen(link)
  }
}
