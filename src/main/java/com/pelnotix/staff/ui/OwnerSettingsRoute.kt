/*
 * Shows owner settings as a destination. Back pops the stack, and a subscription action leads to
 * the owner subscription route.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelnotix.staff.ui.owner.OwnerSettingsScreen

internal class OwnerSettingsRoute(
    private val navController: NavHostController,
) {
    /**
     * The back stack entry is never read, because settings take no route arguments.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry) {
        OwnerSettingsScreen(
            onBack = { navController.popBackStack() },
            onOpenSubscription = { go(navController, "owner/subscription") },
        )
    }
}
