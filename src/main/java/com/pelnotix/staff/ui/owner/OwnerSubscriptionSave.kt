package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.data.updateSubscriptionSettings

/**
 * Saves the staff-chat subscription settings via [updateSubscriptionSettings].
 */
internal suspend fun saveSubscriptionSettings(
    model: OwnerSubscriptionViewModel,
    body: SubscriptionSettings,
) = model.app.api.updateSubscriptionSettings(body)
