package com.pelnotix.staff.ui.reviews

/** Maps a list index to the content type of the item at that index. */
private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be within items; otherwise items[i] throws.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
