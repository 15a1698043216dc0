package com.pelnotix.staff.ui.thread

/** Per-index content-type adapter: applies [contentType] to the item at the given index of [items]. */
internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside [items] throws, but the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
