/*
 * Turns a per-row content-type function into an index lookup over the given row list.
 */
package com.pelnotix.staff.ui.customers

import com.pelnotix.staff.data.CustomerRow

class ItemContentType(
    private val contentType: (CustomerRow) -> Any?,
    private val items: List<CustomerRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
