/*
 * Navigation route for the admin announcements screen; its back action pops the top destination
 * from the supplied host controller's back stack.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.admin.AdminAnnouncementsScreen

@Composable
fun AnimatedContentScope.appRootAdminAnnouncementsRoute(
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    AdminAnnouncementsScreen(onBack = { nav.popBackStack() })
}
