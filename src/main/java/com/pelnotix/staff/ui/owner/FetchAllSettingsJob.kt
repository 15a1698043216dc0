/*
 * Fetches the owner's subscription settings paired with subscription counts, wrapped in a Result
 * by ownerV3Attempt.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.SubscriptionCounts
import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.data.ownerSubscriptionSettings
import kotlinx.coroutines.CoroutineScope

private suspend fun OwnerSubscriptionViewModel.fetchAllSettingsJob(scope: CoroutineScope): Result<Pair<SubscriptionSettings, SubscriptionCounts>> =
    ownerV3Attempt {
        // Reads the API client from app on each call rather than holding it.
        val api = app.api

        api.ownerSubscriptionSettings()
    }
