package com.pelnotix.staff.ui.admin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.User
import com.pelnotix.staff.push.Push
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The admin "More" shell. Owns the signed-in identity and sign-out.
 */
class AdminMoreViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    val user: StateFlow<User?> = app.store.userFlow

    private val _signingOut = MutableStateFlow(false)
    val signingOut: StateFlow<Boolean> = _signingOut

    /**
     * "Sign out of app": unregister the device from push, revoke the token best-effort,
     * and on any failure still sign out locally.
     */
    fun signOut(onDone: () -> Unit) {
        // Repeat taps are ignored while a sign-out is already running.
        if (_signingOut.value) return
        _signingOut.value = true
        viewModelScope.launch {
            try {
                Push.unregister(app)
            } catch (e: Exception) {
                // Best-effort: an unregister failure must not block sign-out.
            }
            try {
                app.api.logout()
            } catch (e: Exception) {
                // Best-effort: local sign-out always proceeds.
            }
            // This is reached whether or not the two remote steps failed, so the local session is
            // always cleared. Those steps run first, while the session still exists.
            app.store.clearSession()
            app.onLoggedOut()
            // The flag is cleared before onDone, so a later sign-out is not ignored.
            _signingOut.value = false
            onDone()
        }
    }
}
