/*
 * Turns an item-based content-type function into an index-based one by reading items at that
 * index.
 */
package com.pelnotix.staff.ui.starred

import com.pelnotix.staff.data.StarItem

private class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<StarItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
