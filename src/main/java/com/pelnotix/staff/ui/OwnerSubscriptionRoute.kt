/*
 * Shows the owner subscription screen as a destination. Back pops the stack, and the requests
 * action routes to owner requests.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelnotix.staff.ui.owner.OwnerSubscriptionScreen

internal class OwnerSubscriptionRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry) {
        // The tab=subscription query makes OwnerRequestsRoute open its subscription tab instead of
        // its join default.
        OwnerSubscriptionScreen(
            onBack = { navController.popBackStack() },
            onOpenRequests = { go(navController, "owner/requests?tab=subscription") },
        )
    }
}
