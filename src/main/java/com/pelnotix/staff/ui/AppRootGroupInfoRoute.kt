/*
 * Shows group info for the entry's "id" argument and hands navigation to the shared ChatNav
 * instead of a back callback.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.pelnotix.staff.ui.groupchat.GroupInfoScreen
import com.pelnotix.staff.ui.main.ChatNav

@Composable
internal fun AppRootGroupInfoRoute(entry: NavBackStackEntry, chatNav: ChatNav) {
    GroupInfoScreen(groupId = entry.longArg("id"), chatNav = chatNav)
}
