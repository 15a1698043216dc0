package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.ownerStaff

/**
 * Loads every staff row the owner sees through app.api.
 */
private suspend fun StaffDetailViewModel.ownerStaffRows(): List<StaffRow> = ownerStaff(app.api)
