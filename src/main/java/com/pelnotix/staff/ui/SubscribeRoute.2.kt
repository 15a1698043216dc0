package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.subscription.SubscribeScreen

/** Subscribe: popBackStack on back. */
internal class SubscribeRoute(
  private val nav: NavHostController,
  private val signOutNow: () -> Unit,
) {
  @Composable
  operator fun invoke(
    @Suppress("UNUSED_PARAMETER") entry: androidx.navigation.NavBackStackEntry,
  ) {
    // Sign-out goes straight to the caller's signOutNow; this route does no navigation of its own
    // for it.
    SubscribeScreen(
      onBack = { nav.popBackStack() },
      onSignOut = signOutNow,
    )
  }
}
