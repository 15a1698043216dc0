/*
 * Builds the lazy-list key for an index by passing the index and its row to the supplied key
 * function.
 */
package com.pelnotix.staff.ui.groups

import com.pelnotix.staff.data.CustomerRow

class LabelPickerItemKey(
    private val key: (Int, CustomerRow) -> Any,
    private val items: List<CustomerRow>
) : Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? = key(index, items[index])
}
