/*
 * Shows the owner requests screen as a navigation destination. It picks the starting tab from the
 * entry's tab argument. Back pops the stack, and choosing a staff member routes to that staff
 * member's detail page.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelnotix.staff.ui.owner.OwnerRequestsScreen

internal class OwnerRequestsRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only an exact "subscription" selects that tab. Anything else, including an absent or
        // differently cased value, starts on "join".
        val startTab = if (entry.stringArg("tab") == "subscription") "subscription" else "join"
        OwnerRequestsScreen(
            initialTab = startTab,
            onBack = { navController.popBackStack() },
            onOpenStaff = { staffId -> if (staffId > 0) go(navController, "owner/staff/$staffId") },
        )
    }
}
