/*
 * Turns an item-based key function into an index-based one; the index must lie within items.
 */
package com.pelnotix.staff.ui.starred

import com.pelnotix.staff.data.StarItem

private class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<StarItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
