/*
 * Shows owner reviews as a destination. The optional staffId route argument becomes a nullable
 * filter, and back pops the stack.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelnotix.staff.ui.reviews.OwnerReviewsScreen

internal class OwnerReviewsRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-positive staffId means no staff filter.
        val filterStaffId = entry.longArg("staffId", -1L).takeIf { it > 0 }
        // StaffDetailRoute builds "owner/reviews?staffId=…", which is the route that feeds this
        // filter.
        OwnerReviewsScreen(
            filterStaffId = filterStaffId,
            onBack = { navController.popBackStack() },
        )
    }
}
