/*
 * Click action that opens the link only when it contains non-whitespace characters.
 */
package com.pelnotix.staff.ui.gallery

private class GalleryDocListOpenIfLinkAction(
    private val link: String,
    private val onOpen: (String) -> Unit,
) : () -> Unit {
  override fun invoke() {
    if (link.isNotBlank()) onOpen(link)
  }
}
