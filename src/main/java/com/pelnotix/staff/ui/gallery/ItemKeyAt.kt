package com.pelnotix.staff.ui.gallery

/** Maps a list index to the key of the item at that position. */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the key function receives the item itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
