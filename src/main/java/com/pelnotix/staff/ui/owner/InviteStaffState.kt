/*
 * Screen state; starts loading, with no staff and no error.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow

data class InviteStaffState(
    val loading: Boolean = true,
    val staff: List<StaffRow> = emptyList(),
    val error: String? = null,
)
