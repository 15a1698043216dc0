/*
 * Shows the join-requests screen for the group id in the entry's "id" argument; going back pops
 * the navigation stack.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.groupchat.GroupRequestsScreen

@Composable
internal fun AppRootGroupRequestsRoute(entry: NavBackStackEntry, nav: NavHostController) {
    GroupRequestsScreen(groupId = entry.longArg("id"), onBack = { nav.popBackStack() })
}
