/*
 * Hosts the reports screen and routes its three callbacks: back pops the controller's stack, a
 * chat request goes to openDirectChat, and a group request goes to ChatNav.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.reports.ReportsScreen

internal class ReportsRoute(
    private val navController: NavHostController,
    private val chatNav: ChatNav,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ReportsScreen(
            onBack = { navController.popBackStack() },
            onOpenChat = { uid -> openDirectChat(navController, uid, 0L) },
            onOpenGroup = { chatNav.openGroupInfo(it) },
        )
    }
}
