/*
 * Shows the staff creation form as a destination. Back pops the stack, and a successful creation
 * routes on to the new member's detail page.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelnotix.staff.ui.owner.StaffCreateScreen

internal class StaffCreateRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry) {
        // On creation the form's own entry is popped first. Only then is the new staff route
        // handed to go, so the finished form is gone before the detail page opens.
        StaffCreateScreen(
            onBack = { navController.popBackStack() },
            onCreated = { staffId ->
                navController.popBackStack()
                go(navController, "owner/staff/$staffId")
            },
        )
    }
}
