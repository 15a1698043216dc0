/*
 * Onboarding route whose completion moves to the login destination, replacing onboarding in the
 * back stack.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.onboarding.OnboardingScreen

// Onboarding slides → Login.
@Composable
fun AnimatedContentScope.appRootOnboardingRoute(
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    OnboardingScreen(
        onDone = {
            nav.navigate("login") {
                // Removing onboarding itself (inclusive) keeps Back on login from returning to the
                // slides.
                popUpTo("onboarding") { inclusive = true }
                // Stops a second login copy being pushed if login is already on top.
                launchSingleTop = true
            }
        },
    )
}
