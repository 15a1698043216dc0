/*
 * Shows the join screen for the entry's code, with a back action and a logout action that resets
 * shared state before navigating.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.App
import com.pelnotix.staff.ui.join.JoinBizScreen

class JoinBizRoute(private val nav: NavHostController, private val tabState: MutableState<String>, private val loginExpiredState: MutableState<Boolean>, private val app: App) {
    @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val code = backStackEntry.stringArg("code")
        // When popBackStack returns false, goToLogin runs instead.
        val onBack = remember(nav) { { if (!nav.popBackStack()) goToLogin(nav) } }
        // Sets the tab to "home" and clears the expired flag, then replaces the stack with the
        // home route built from app.store. The lambda is remembered against all four inputs, so a
        // change to any of them rebuilds it.
        val onLogout = remember(tabState, loginExpiredState, nav, app) { { tabState.value = "home"; loginExpiredState.value = false; shellReplaceAll(nav, shellHomeRoute(app.store)) } }
        JoinBizScreen(code, onBack, onLogout)
    }
}
