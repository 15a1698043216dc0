package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.pelnotix.staff.ui.subscription.SubscribeScreen

internal class SubscribeRoute(
    private val signOutNow: () -> Unit,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        // onLive is null, and the only exit wired here is signing out. No back navigation is
        // offered from this screen.
        SubscribeScreen(
            onLive = null,
            onSignOut = signOutNow,
        )
    }
}
