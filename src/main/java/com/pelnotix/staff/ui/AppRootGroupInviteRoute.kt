/*
 * Shows the invite screen for the group id in the entry's "id" argument, with all navigation going
 * through the given ChatNav.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.pelnotix.staff.ui.groupchat.GroupInviteScreen
import com.pelnotix.staff.ui.main.ChatNav

@Composable
internal fun AppRootGroupInviteRoute(entry: NavBackStackEntry, chatNav: ChatNav) {
    GroupInviteScreen(groupId = entry.longArg("id"), chatNav = chatNav)
}
