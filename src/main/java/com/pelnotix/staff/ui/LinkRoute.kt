/*
 * Hosts the link screen as a navigation destination; pressing back there pops the current entry
 * off the injected controller's back stack.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.link.LinkScreen

internal class LinkRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LinkScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
