/*
 * Turns a per-label key function into an index lookup over the given list; an out-of-range index
 * throws.
 */
package com.pelnotix.staff.ui.groups

import com.pelnotix.staff.data.CustomerGroup

class LabelsScreenItemKey(
    private val key: (CustomerGroup) -> Any,
    private val filtered: List<CustomerGroup>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val filtered = filtered
        return key.invoke(filtered.get(index))
    }
}
