/*
 * Opens a group thread by passing the entry's "id" argument to ShellGroupOpenEffect, then renders
 * the thread screen with its view model.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.thread.GroupThreadScreen
import com.pelnotix.staff.ui.thread.GroupThreadViewModel

@Composable
internal fun AppRootGroupThreadRoute(entry: NavBackStackEntry, chatNav: ChatNav) {
    ShellGroupOpenEffect(entry.longArg("id"))
    // viewModel() resolves against the current owner, which inside a NavHost destination is this
    // back-stack entry.
    val vm: GroupThreadViewModel = viewModel()
    GroupThreadScreen(vm, chatNav)
}
