/*
 * Passes the admin nav entry straight to AdminRoot with the shared AdminNav and the sign-out
 * callback, without reading the entry.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import com.pelnotix.staff.ui.admin.AdminNav
import com.pelnotix.staff.ui.admin.AdminRoot

/** Admin: hands off to AdminRoot. */
internal class AdminRoute(
  private val adminNav: AdminNav,
  private val signOutNow: () -> Unit,
) {
  @Composable
  operator fun invoke(
    @Suppress("UNUSED_PARAMETER") entry: androidx.navigation.NavBackStackEntry,
  ) {
    AdminRoot(nav = adminNav, onSignOut = signOutNow)
  }
}
