package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.SubscriptionCounts
import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.data.ownerSubscriptionSettings

/**
 * Settings and counts come back together from one call.
 */
private suspend fun StaffDetailViewModel.subscriptionSettingsLoad(): Pair<SubscriptionSettings, SubscriptionCounts> = ownerSubscriptionSettings(app.api)
