/*
 * Hosts the admin business-creation screen in the nav graph. Cancel and success both pop this
 * entry, and success with a positive id then goes to that business's admin route.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.admin.AdminBusinessCreateScreen

/** Admin create-business: pops on cancel/success, opens the created business. */
internal class AdminBusinessCreateRoute(
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(
    @Suppress("UNUSED_PARAMETER") entry: androidx.navigation.NavBackStackEntry,
  ) {
    // Popping comes first, so the new route is opened from the entry beneath this screen. Ids of
    // zero or less only pop.
    AdminBusinessCreateScreen(
      onBack = { nav.popBackStack() },
      onCreated = { id ->
        nav.popBackStack()
        if (id > 0) go(nav, "admin/business/$id")
      },
    )
  }
}
