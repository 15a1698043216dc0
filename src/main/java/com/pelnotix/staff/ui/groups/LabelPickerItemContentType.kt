/*
 * Gives every index a null content type, after reading items at that index so an out-of-range
 * index throws.
 */
package com.pelnotix.staff.ui.groups

import com.pelnotix.staff.data.CustomerRow

class LabelPickerItemContentType(private val items: List<CustomerRow>) : Function1<Int, Any?> {
    override operator fun invoke(value: Int): Any? {
        items[value]
        return null
    }
}
