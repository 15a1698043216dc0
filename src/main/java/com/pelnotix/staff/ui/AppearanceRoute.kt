/*
 * Hosts the appearance screen as a navigation destination; its back action pops the top entry from
 * the controller it was constructed with, returning to the previous screen.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.appearance.AppearanceScreen

internal class AppearanceRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AppearanceScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
