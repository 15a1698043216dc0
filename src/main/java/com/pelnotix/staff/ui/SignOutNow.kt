package com.pelnotix.staff.ui

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.App
import com.pelnotix.staff.push.Push
import com.pelnotix.staff.ui.updates.UpdateViewModel

// Sign-out helper. When signed in, unregisters push and logs out on the server (both best-effort), then clears
// the local session. Always resets the update state, returns to the home tab and forces the login screen.
internal suspend fun signOutNow(
    app: App,
    updateVm: UpdateViewModel,
    tab: MutableState<String>,
    loginExpired: MutableState<Boolean>,
    forceLogin: MutableState<Boolean>,
) {
    if (app.store.isLoggedIn) {
        // Both calls run while the session still exists; errors are swallowed so local sign-out
        // continues.
        try { Push.unregister(app) } catch (_: Exception) {}
        try { app.api.logout() } catch (_: Exception) {}
        app.store.clearSession()
    }
    // These resets run even when already signed out.
    app.onLoggedOut()
    updateVm.reset()
    tab.value = "home"; loginExpired.value = false; forceLogin.value = true
}
