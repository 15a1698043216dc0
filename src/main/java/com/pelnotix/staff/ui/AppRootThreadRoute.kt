/*
 * Route that shows a message thread, wiring a thread view model to the screen together with the
 * shared chat navigation.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.thread.ThreadScreen
import com.pelnotix.staff.ui.thread.ThreadViewModel

@Composable
fun AnimatedContentScope.appRootThreadRoute(
    chatNav: ChatNav,
    entry: NavBackStackEntry,
) {
    // viewModel() returns the ThreadViewModel held by the current LocalViewModelStoreOwner,
    // creating it on first call, so recompositions reuse one instance.
    val model: ThreadViewModel = viewModel()
    ThreadScreen(model = model, chatNav = chatNav)
}
