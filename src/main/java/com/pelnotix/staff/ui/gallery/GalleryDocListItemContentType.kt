/*
 * Turns a value-based content-type lambda into an index-based one by reading items[index] first.
 */
package com.pelnotix.staff.ui.gallery

class GalleryDocListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
