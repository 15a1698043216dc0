/*
 * Maps a list index to the content type of the row at that index.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow

class OwnerStaffItemContentTypes(
    private val items: List<StaffRow>,
    private val contentType: (StaffRow) -> Any?,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
