package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.SubscriptionCounts
import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.data.ownerSubscriptionSettings

/** Loads the owner's subscription settings together with the subscription counts. */
internal suspend fun settingsCall(
    model: OwnerSubscriptionViewModel,
): Pair<SubscriptionSettings, SubscriptionCounts> = model.app.api.ownerSubscriptionSettings()
