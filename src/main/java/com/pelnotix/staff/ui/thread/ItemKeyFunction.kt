package com.pelnotix.staff.ui.thread

/** Per-index key adapter: applies [key] to the item at the given index of [items]. */
internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside [items] throws, and the key must be non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
