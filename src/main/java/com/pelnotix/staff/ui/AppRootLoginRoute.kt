/*
 * Shows the login screen. After a successful login it resets the tab to "home", clears the expired
 * flag and replaces the navigation stack with the home route.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.pelnotix.staff.App
import com.pelnotix.staff.ui.login.LoginScreen
import com.pelnotix.staff.ui.updates.UpdateViewModel
import kotlinx.coroutines.launch

@Composable
internal fun AppRootLoginRoute(
    tab: MutableState<String>,
    loginExpired: MutableState<Boolean>,
    app: App,
    updateVm: UpdateViewModel,
    nav: NavHostController
) {
    LoginScreen(afterLogin = {
        tab.value = "home"
        loginExpired.value = false
        if (!shellIsAdmin(app.store)) {
            updateVm.check(auto = true)
            app.appScope.launch { shellAfterProfile(app) }
        }
        shellReplaceAll(nav, shellHomeRoute(app.store))
    }, loginExpired.value, onJoin = { go(nav, "join") })
}
