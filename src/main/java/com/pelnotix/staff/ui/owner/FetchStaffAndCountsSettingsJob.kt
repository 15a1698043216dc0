/*
 * Makes the same ownerSubscriptionSettings request as fetchAllSettingsJob, returning settings and
 * counts as a pair wrapped in a Result by ownerV3Attempt.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.SubscriptionCounts
import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.data.ownerSubscriptionSettings
import kotlinx.coroutines.CoroutineScope

private suspend fun OwnerSubscriptionViewModel.fetchStaffAndCountsSettingsJob(scope: CoroutineScope): Result<Pair<SubscriptionSettings, SubscriptionCounts>> =
    ownerV3Attempt {
        val api = app.api

        api.ownerSubscriptionSettings()
    }
