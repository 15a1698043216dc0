package com.pelnotix.staff.ui

import androidx.navigation.NavHostController
import com.pelnotix.staff.App
import kotlinx.coroutines.flow.FlowCollector

// Gate navigator: for a signed-in non-admin user, adopts the reported gate and moves to its screen,
// unless the current route is a sign-in or admin route.
private class AppGateCollector(
    private val app: App,
    private val nav: NavHostController,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (app.store.isLoggedIn && !shellIsAdmin(app.store)) {
            // The gate is stored even when the navigation below is skipped.
            shellAdoptGate(app.store, value)
            val route = nav.currentBackStackEntry?.destination?.route
            if (route != null && !shellIsSignInRoute(route) && !shellIsAdminRoute(route)) {
                // Only "approval_pending" opens the approval screen; any other value opens
                // subscription.
                val dest = if (value == "approval_pending") "gate/approval" else "gate/subscription"
                // Repeated emissions of the same gate leave the back stack alone.
                if (route != dest) shellReplaceAll(nav, dest)
            }
        }
    }
}
