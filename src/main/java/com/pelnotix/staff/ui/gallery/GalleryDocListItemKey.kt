/*
 * Turns a value-based key lambda into an index-based one by reading items[index].
 */
package com.pelnotix.staff.ui.gallery

class GalleryDocListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key.invoke(items[index])
}
