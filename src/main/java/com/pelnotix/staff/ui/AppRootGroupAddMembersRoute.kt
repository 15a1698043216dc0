/*
 * Shows the add-members screen for the group whose id comes from the back-stack entry's "id"
 * argument; back pops the stack.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.groupnew.GroupAddMembersScreen

@Composable
internal fun AppRootGroupAddMembersRoute(entry: NavBackStackEntry, nav: NavHostController) {
    GroupAddMembersScreen(groupId = entry.longArg("id"), onBack = { nav.popBackStack() })
}
