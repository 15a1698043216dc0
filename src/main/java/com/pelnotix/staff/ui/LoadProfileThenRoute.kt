/*
 * Fetches the profile, then runs the post-profile routing only if the fetch succeeded and the
 * store is not admin.
 */
package com.pelnotix.staff.ui

import com.pelnotix.staff.App
import java.util.concurrent.CancellationException

internal suspend fun loadProfileThenRoute(app: App) {
  try {
    app.api.me()
  } catch (ce: CancellationException) {
    // Rethrown so that cancellation is not swallowed as a failed fetch.
    throw ce
  } catch (e: Exception) {
    // Profile fetch failed: skip routing
    return
  }
  if (!shellIsAdmin(app.store)) shellAfterProfile(app)
}
