/*
 * Hosts SlugScreen as a navigation destination and passes it a back callback that pops the top
 * entry off the NavHostController this route was constructed with.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.slug.SlugScreen

internal class SlugRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SlugScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
