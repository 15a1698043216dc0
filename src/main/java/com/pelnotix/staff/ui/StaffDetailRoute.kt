/*
 * Shows one staff member, identified by the id route argument. From there the user can pop back,
 * open that member's filtered reviews, or start a direct chat.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelnotix.staff.ui.owner.StaffDetailScreen

internal class StaffDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.longArg("id")
        // The reviews action passes staffId as a query argument, which OwnerReviewsRoute keeps
        // only when it is positive. Messaging calls openDirectChat with 0L, as ReportDetailRoute
        // does.
        StaffDetailScreen(
            staffId = id,
            onBack = { navController.popBackStack() },
            onOpenReviews = { staffId -> go(navController, "owner/reviews?staffId=$staffId") },
            onMessage = { userId -> openDirectChat(navController, userId, 0L) },
        )
    }
}
