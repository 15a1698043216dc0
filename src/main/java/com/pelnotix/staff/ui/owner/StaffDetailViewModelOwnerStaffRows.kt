/*
 * Fetches staff rows from the API; no view-model state is touched.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.ownerStaff

internal suspend fun StaffDetailViewModel.ownerStaffRows(): List<StaffRow> = app.api.ownerStaff()
