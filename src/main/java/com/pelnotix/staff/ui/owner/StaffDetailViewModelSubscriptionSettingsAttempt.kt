/*
 * Runs the settings load through ownerAttempt; its return type is inferred.
 */
package com.pelnotix.staff.ui.owner

internal suspend fun StaffDetailViewModel.subscriptionSettingsAttempt() = ownerAttempt { subscriptionSettingsLoad() }
