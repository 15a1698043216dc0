package com.pelnotix.staff.ui.login

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.SessionGuard
import com.pelnotix.staff.getApp
import com.pelnotix.staff.push.Push
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sign-in. Every failure is shown in plain English, offline is reported as a connection problem rather than
 * blamed on the password, and failed attempts are counted.
 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val store = getApp(application).store

    // Pre-fill the remembered email, but never the password — that is never persisted.
    var email by mutableStateOf(if (store.rememberEmail) store.savedEmail else "")
    var password by mutableStateOf("")
    var remember by mutableStateOf(store.rememberEmail)
    var showPassword by mutableStateOf(false)

    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var offline by mutableStateOf(false)
    var emailError by mutableStateOf<String?>(null)
    var passwordError by mutableStateOf<String?>(null)
    var failures by mutableIntStateOf(0)
        private set

    /** Why they were last signed out, shown once as a notice. Read before init clears it. */
    val signOutCode: String? = store.lastSignOutReason
    val signOutNotice: String? = SessionGuard.reasonText(signOutCode)
    var noticeDismissed by mutableStateOf(false)

    init {
        // Consume the reason so a later, unrelated launch does not show a stale notice.
        try { if (store.lastSignOutReason != null) store.lastSignOutReason = null } catch (_: Exception) { }
    }

    val canSubmit: Boolean
        get() = email.isNotBlank() && password.isNotEmpty() && !loading

    private fun clearErrors() {
        error = null; offline = false; emailError = null; passwordError = null
    }

    /**
     * A connection error stays visible while typing, since editing the fields cannot fix it.
     */
    fun onEmailChange(v: String) { email = v; emailError = null; if (error != null && !offline) error = null }
    fun onPasswordChange(v: String) { password = v; passwordError = null; if (error != null && !offline) error = null }

    fun submit(onDone: () -> Unit) {
        // Stops a second tap from starting a parallel sign-in.
        if (loading) return
        // Empty fields count as failed attempts even though no request is sent.
        if (email.isBlank()) { emailError = "Enter the email your owner gave you."; failures++; return }
        if (password.isEmpty()) { passwordError = "Enter your password."; failures++; return }
        loading = true
        clearErrors()
        noticeDismissed = true
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            try {
                getApp(ctx).api.login(email.trim(), password)
                // Remember (or forget) the email only - the password is never stored.
                store.rememberEmail = remember
                store.savedEmail = if (remember) email.trim() else ""
                // Fetch the profile; a failure here does not block sign-in.
                try { getApp(ctx).api.me() } catch (e: Exception) { if (e is CancellationException) throw e }
                getApp(ctx).onLoggedIn()
                // Register this device's push token now that there is a session.
                Push.registerCurrentToken(ctx)
                password = ""
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                showFailure(e)
                failures++
            } catch (_: Exception) {
                error = "Something went wrong. Try again."
                failures++
            } finally {
                // Runs on success, failure and cancellation, so the form never stays locked.
                loading = false
            }
        }
    }

    private fun fieldMessage(errors: JSONObject?, key: String): String? {
        if (errors == null) return null
        val array = errors.optJSONArray(key)
        // A field error may be an array or a plain string. From {"email":["Taken"]} this gives
        // "Taken", and a blank entry or an empty array gives null.
        if (array != null) return array.optString(0).ifBlank { null }
        return errors.optString(key, "").ifBlank { null }
    }

    /**
     * Messages starting with "Request failed" are treated as generic, so the local wording is used
     * instead.
     */
    private fun serverMessage(e: ApiException): String? =
        (e.message ?: "").let { if (it.isBlank() || it.startsWith("Request failed")) null else it }

    private fun showFailure(e: ApiException) {
        // Account-state codes from the backend use the shared login wording unless the server sent its own message.
        val code = e.code
        // Account codes are checked before the HTTP status, so they win even on a 403 or 422.
        if (code != null && code in LOGIN_ACCOUNT_CODES) {
            error = serverMessage(e) ?: loginAccountText(code)
            return
        }
        when (e.status) {
            // Status 0 is treated as no response, so the password is not blamed.
            0 -> { offline = true; error = "No connection. Check your internet and try again." }
            401 -> error = "Wrong email or password. Check them and try again."
            403 -> error = serverMessage(e) ?: "This account cannot sign in. Ask the owner to check that it is active."
            422 -> {
                emailError = fieldMessage(e.errors, "email")
                passwordError = fieldMessage(e.errors, "password")
                // The general error is shown only when no field-level message was found.
                if (emailError == null && passwordError == null) {
                    error = serverMessage(e) ?: "Check your email and password and try again."
                }
            }
            429 -> error = "Too many sign-in attempts. Wait a minute, then try again."
            in 500..599 -> error = "The server had a problem. Try again in a moment."
            else -> error = serverMessage(e) ?: "Could not sign in (${e.status}). Try again."
        }
    }
}
