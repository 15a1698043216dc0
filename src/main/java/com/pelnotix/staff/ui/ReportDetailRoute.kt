/*
 * Shows one report, identified by the id route argument. Back pops the stack. The reporter is
 * reached through a direct chat, while the report's subject is reached through chatNav's group
 * info.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.reports.ReportDetailScreen

internal class ReportDetailRoute(
    private val navController: NavHostController,
    private val chatNav: ChatNav,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.longArg("id")
        // Reporter ids go to openDirectChat with 0L as the last argument, the same call
        // StaffDetailRoute uses. Subject ids are treated as group ids and passed to
        // chatNav.openGroupInfo.
        ReportDetailScreen(
            reportId = id,
            onBack = { navController.popBackStack() },
            onOpenReporterChat = { reporterId -> openDirectChat(navController, reporterId, 0L) },
            onOpenSubjectChat = { groupId -> chatNav.openGroupInfo(groupId) },
        )
    }
}
