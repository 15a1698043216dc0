/*
 * Fetches the owner's staff rows through ownerV3Attempt, so callers receive the list wrapped in a
 * Result.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.ownerStaff
import kotlinx.coroutines.CoroutineScope

private suspend fun OwnerSubscriptionViewModel.fetchAllStaffJob(scope: CoroutineScope): Result<List<StaffRow>> =
    ownerV3Attempt {
        val api = app.api

        api.ownerStaff()
    }
