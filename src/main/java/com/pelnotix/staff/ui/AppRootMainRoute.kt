/*
 * Route that draws the main screen, passing through the update view model, shell actions and chat
 * navigation while keeping the selected tab in caller-owned state.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.main.MainScreen
import com.pelnotix.staff.ui.main.ShellActions
import com.pelnotix.staff.ui.updates.UpdateViewModel

@Composable
fun AnimatedContentScope.appRootMainRoute(
    tabState: MutableState<String>,
    updateVm: UpdateViewModel,
    actions: ShellActions,
    chatNav: ChatNav,
    entry: NavBackStackEntry,
) {
    // Delegating to tabState makes reads and writes go through the caller's MutableState, so
    // onTab's write recomposes with the new tab and the choice outlives this composable.
    var tab by tabState
    MainScreen(
        tab = tab,
        onTab = { tab = it },
        updateVm = updateVm,
        actions = actions,
        nav = chatNav,
    )
}
