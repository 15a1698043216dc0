/*
 * Turns a per-row key function into an index lookup over the given rows.
 */
package com.pelnotix.staff.ui.customers

import com.pelnotix.staff.data.CustomerRow

class ItemKey(
    private val key: (CustomerRow) -> Any,
    private val items: List<CustomerRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
