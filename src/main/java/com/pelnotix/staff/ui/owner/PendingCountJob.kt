package com.pelnotix.staff.ui.owner

/** Fetches the number of pending subscription requests, wrapped in a Result. */
private suspend fun pendingCountJob(model: OwnerSubscriptionViewModel): Result<Int> =
    ownerV3Attempt { model.app.api.subscriptionRequestsPendingCount() }
