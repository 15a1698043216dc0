/*
 * Makes the same ownerStaff request as fetchAllStaffJob, returning the staff rows in a Result
 * through ownerV3Attempt.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.ownerStaff
import kotlinx.coroutines.CoroutineScope

private suspend fun OwnerSubscriptionViewModel.fetchStaffAndCountsStaffJob(scope: CoroutineScope): Result<List<StaffRow>> =
    ownerV3Attempt {
        val api = app.api

        api.ownerStaff()
    }
