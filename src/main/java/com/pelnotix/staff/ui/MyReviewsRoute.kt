/*
 * Presents the reviews screen as a navigation destination and gives it a back callback that pops
 * the top entry from the navigation controller held by this route.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.reviews.MyReviewsScreen

internal class MyReviewsRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MyReviewsScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
