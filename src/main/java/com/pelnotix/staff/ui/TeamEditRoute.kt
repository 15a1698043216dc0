/*
 * Opens the team editor for the id read from the nav entry's "id" argument, and pops the entry on
 * back.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.owner.TeamEditScreen

/** Team editor: back pops. */
internal class TeamEditRoute(
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(entry: androidx.navigation.NavBackStackEntry) {
    TeamEditScreen(
      teamId = entry.longArg("id"),
      onBack = { nav.popBackStack() },
    )
  }
}
