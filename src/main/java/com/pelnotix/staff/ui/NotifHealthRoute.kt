/*
 * Presents NotifHealthScreen as a destination whose back action pops the top back-stack entry of
 * the navigation controller this route holds.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.me.NotifHealthScreen

internal class NotifHealthRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        NotifHealthScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
