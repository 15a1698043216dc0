package com.pelnotix.staff.ui.reviews

/** Maps a list index to the key of the item at that index. */
private class ItemKeyLookup<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * The index must be within items; otherwise items[i] throws.
     */
    override fun invoke(i: Int) = key(items[i])
}
