/*
 * Shows the invite-staff screen for its nav entry without reading the entry's arguments, and its
 * back action pops the entry.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.owner.InviteStaffScreen

/** Invite staff: back pops. */
internal class InviteStaffRoute(
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(
    @Suppress("UNUSED_PARAMETER") entry: androidx.navigation.NavBackStackEntry,
  ) {
    InviteStaffScreen(onBack = { nav.popBackStack() })
  }
}
