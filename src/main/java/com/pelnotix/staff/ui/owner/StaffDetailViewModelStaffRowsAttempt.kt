/*
 * Runs the staff-row fetch through ownerAttempt, returning a Result of the rows.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow

internal suspend fun StaffDetailViewModel.staffRowsAttempt(): Result<List<StaffRow>> = ownerAttempt { ownerStaffRows() }
