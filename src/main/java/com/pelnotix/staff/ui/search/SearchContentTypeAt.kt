/*
 * Turns a per-item function into a per-index one by looking up the item first, so an index outside
 * items throws.
 */
package com.pelnotix.staff.ui.search

class SearchContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
