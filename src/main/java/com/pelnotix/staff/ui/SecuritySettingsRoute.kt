/*
 * Hosts the security settings screen as a navigation destination; its back callback pops the most
 * recent entry from the NavHostController supplied when the route is built.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.security.SecuritySettingsScreen

internal class SecuritySettingsRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SecuritySettingsScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
