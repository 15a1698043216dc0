/*
 * Collects a form for a new business and its owner, checks it locally, sends it with
 * createBusiness, and publishes each step through one StateFlow. Edits and submits are ignored
 * while a request is running or once a business has been created. After success the state keeps
 * the created result and the entered password until forgetSecret or onCleared blanks them.
 */
package com.pelnotix.staff.ui.admin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.createBusiness
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Create a business + its owner login. The one-time setup password is held in state only until
 * the handoff sheet is dismissed, then wiped.
 */
class AdminBusinessCreateViewModel(application: Application) : AndroidViewModel(application) {
    val app = getApplication<App>()

    private val _state = MutableStateFlow(AdminCreateState())
    val state: StateFlow<AdminCreateState> = _state

    fun edit(change: (AdminCreateForm) -> AdminCreateForm) {
        // Freezes the form during a request and after creation, so the shown values stay those
        // that were sent.
        if (_state.value.busy || _state.value.created != null) return
        _state.update { it.copy(form = change(it.form), error = null) } // clear the error as they type
    }

    fun submit() {
        val current = _state.value
        // Guards against double submission, since busy is set before the request starts.
        if (current.busy || current.created != null) return
        val form = current.form

        // Validate client-side before sending.
        val errs = HashMap<String, String>()
        // Names and email are trimmed for both checking and sending, while the password is used
        // exactly as typed; for example "  A " trims to "A", length 1, and gets the at-least-2
        // error.
        val businessName = form.businessName.trim()
        val ownerName = form.ownerName.trim()
        val email = form.email.trim()
        if (businessName.length < 2) errs["business_name"] = "Enter the business name (at least 2 characters)."
        if (businessName.length > 80) errs["business_name"] = "Use at most 80 characters."
        if (ownerName.length < 2) errs["owner_name"] = "Enter the owner's name (at least 2 characters)."
        if (ownerName.length > 60) errs["owner_name"] = "Use at most 60 characters."
        if (!adminLooksLikeEmail(email)) errs["email"] = "Enter a valid email address."
        if (form.password.length < 8) errs["password"] = "Use at least 8 characters."
        if (form.password.length > 200) errs["password"] = "Use at most 200 characters."
        // Any local error returns before busy is set, so no request is made.
        if (errs.isNotEmpty()) {
            _state.update { it.copy(fieldErrors = errs, error = null) }
            return
        }

        _state.update { it.copy(busy = true, error = null, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            // Captured trimmed values are sent, not whatever the form holds when the call
            // finishes.
            adminAttempt { app.api.createBusiness(businessName, ownerName, email, form.password) }
                .onSuccess { created ->
                    _state.update {
                        it.copy(
                            busy = false,
                            created = created,
                            // Held only for the one-time handoff sheet; wiped on dismiss.
                            createdPassword = form.password,
                        )
                    }
                }
                .onFailure { e ->
                    val fe = adminFieldErrors(e)
                    // A general message appears only when the failure yields no field errors, so
                    // the two never show together.
                    _state.update {
                        it.copy(
                            busy = false,
                            fieldErrors = fe,
                            error = if (fe.isEmpty()) adminMessage(e, "Could not create the business. Check your connection.") else null,
                        )
                    }
                }
        }
    }

    /** Drop the one-time password (sheet dismissed). */
    fun forgetSecret() {
        // Also blanks the form's password field, not just the stored copy.
        _state.update { it.copy(createdPassword = null, form = it.form.copy(password = "")) }
    }

    override fun onCleared() {
        // Wipe the password when the view model is cleared.
        _state.update { it.copy(form = it.form.copy(password = ""), createdPassword = null) }
        super.onCleared()
    }
}
