/*
 * Loads subscription settings and counts in one API call, returned as a Pair: settings first,
 * counts second.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.SubscriptionCounts
import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.data.ownerSubscriptionSettings

internal suspend fun StaffDetailViewModel.subscriptionSettingsLoad(): Pair<SubscriptionSettings, SubscriptionCounts> = app.api.ownerSubscriptionSettings()
