package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.subscription.SubscribeScreen

/** Subscribe: popBackStack on back; without [nav] (the subscription gate) there is no back. */
internal class SubscribeRoute(
    private val signOutNow: () -> Unit,
    private val nav: NavHostController? = null,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        // On the gate the only exit wired here is signing out, and no back navigation is offered.
        // Sign-out goes straight to the caller's signOutNow; this route does no navigation of its
        // own for it.
        SubscribeScreen(
            onBack = if (nav != null) { { nav.popBackStack() } } else null,
            onSignOut = signOutNow,
        )
    }
}
