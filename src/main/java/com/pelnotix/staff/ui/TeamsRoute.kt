/*
 * Shows the teams list. Choosing a team goes to the "owner/team/{id}" route with the team's id in
 * the path, and back pops this entry.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.owner.TeamsScreen

/** Teams list: open the editor or pop back. */
internal class TeamsRoute(
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(
    @Suppress("UNUSED_PARAMETER") entry: androidx.navigation.NavBackStackEntry,
  ) {
    TeamsScreen(
      onOpenTeam = { id -> go(nav, "owner/team/$id") },
      onBack = { nav.popBackStack() },
    )
  }
}
