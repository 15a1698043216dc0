package com.pelnotix.staff.ui.gallery

/** Maps a list index to the content type of the item at that position. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; contentType receives the item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
