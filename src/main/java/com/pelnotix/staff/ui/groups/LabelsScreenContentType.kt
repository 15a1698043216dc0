/*
 * Maps a list index to the content type of the label at that position.
 */
package com.pelnotix.staff.ui.groups

import com.pelnotix.staff.data.CustomerGroup

class LabelsScreenContentType(
    private val contentType: (CustomerGroup) -> Any?,
    private val filtered: List<CustomerGroup>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val filtered = filtered
        // An index outside the list throws instead of returning null.
        return contentType.invoke(filtered.get(index))
    }
}
