/*
 * Fetches how many subscription requests are pending, wrapped in a Result by ownerV3Attempt.
 */
package com.pelnotix.staff.ui.owner

import kotlinx.coroutines.CoroutineScope

private suspend fun OwnerSubscriptionViewModel.fetchStaffAndCountsPendingJob(scope: CoroutineScope): Result<Int> =
    ownerV3Attempt {
        val api = app.api

        api.subscriptionRequestsPendingCount()
    }
