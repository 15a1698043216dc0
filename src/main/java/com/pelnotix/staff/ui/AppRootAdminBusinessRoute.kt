/*
 * Navigation route that opens the admin business screen for the business named in the back-stack
 * entry, popping back on exit.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.admin.AdminBusinessScreen

@Composable
fun AnimatedContentScope.appRootAdminBusinessRoute(
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // The value read under the "id" key becomes the businessId passed to the screen.
    val id = entry.longArg("id")
    AdminBusinessScreen(businessId = id, onBack = { nav.popBackStack() })
}
