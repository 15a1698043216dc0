/*
 * Calls app.api.me() and discards both its result and any thrown Exception.
 */
package com.pelnotix.staff.ui

import com.pelnotix.staff.App

internal suspend fun appRootMeCall(
    app: App,
) {
    try {
        app.api.me()
    } catch (e: Exception) {
        // Failures are ignored.
    }
}
