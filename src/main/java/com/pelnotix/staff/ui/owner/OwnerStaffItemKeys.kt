/*
 * Turns a row key lambda into a lookup by list index.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow

class OwnerStaffItemKeys(
    private val items: List<StaffRow>,
    private val key: (StaffRow) -> Any?,
) : (Int) -> Any?
{ override fun invoke(index: Int): Any? = key(items[index]) }
