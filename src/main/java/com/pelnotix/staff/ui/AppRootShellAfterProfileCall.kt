/*
 * Suspending wrapper that just forwards app to shellAfterProfile.
 */
package com.pelnotix.staff.ui

import com.pelnotix.staff.App

internal suspend fun appRootShellAfterProfileCall(
    app: App,
) {
    shellAfterProfile(app)
}
