/*
 * Holds the admin screen state for one business and runs the network calls that load and change
 * it. Each action reads the business from the single state flow, sets a busy flag, and launches a
 * coroutine through adminAttempt. The result is written back only if the state still holds the
 * same business id. Short messages go out on a separate toast flow. bind must set a positive id
 * first, since fetch returns early on id <= 0 and the actions return early with no business
 * loaded.
 */
package com.pelnotix.staff.ui.admin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.platformBusiness
import com.pelnotix.staff.data.resetOwnerPassword
import com.pelnotix.staff.data.setBusinessActive
import com.pelnotix.staff.data.setBusinessChatPrivacy
import com.pelnotix.staff.data.updateBusiness
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AdminBusinessViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()
    private val _state = MutableStateFlow(AdminBusinessState())
    val state: StateFlow<AdminBusinessState> = _state
    /**
     * With no replay, a toast emitted while nothing collects is lost. tryEmit fails rather than
     * suspends once four messages wait for a slow collector.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /**
     * Keeps only the latest fetch, so a newer load, refresh or background reload cancels any
     * earlier one still running.
     */
    private var loadJob: Job? = null

    /**
     * A new id starts from a fresh state, dropping the old business and any dialog fields. The
     * same id with a business loaded reloads quietly. The same id with no business yet, still
     * loading or failed, does nothing.
     */
    fun bind(id: Long) {
        if (id <= 0) {
            // A non-positive id makes no request and shows the error straight away.
            _state.value = AdminBusinessState(id = id, loading = false, error = "This business could not be found.")
            return
        }
        if (_state.value.id != id) {
            _state.value = AdminBusinessState(id = id)
            load()
        } else if (_state.value.business != null) {
            fetch(refreshing = false, preserve = true)
        }
    }

    fun load() = fetch(refreshing = false, preserve = false)
    fun refresh() = fetch(refreshing = true, preserve = false)

    // preserve = true reloads in the background without showing the refresh indicator.
    private fun fetch(refreshing: Boolean, preserve: Boolean) {
        val id = _state.value.id
        if (id <= 0) return
        // For a first load the business is null and refreshing is false, so loading is true. A
        // refresh over a shown business gives loading false and refreshing true. A preserve reload
        // gives both false.
        _state.update {
            it.copy(
                loading = it.business == null && !refreshing,
                refreshing = refreshing && !preserve,
                error = null,
            )
        }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val result = adminAttempt { app.api.platformBusiness(id) }
            val error = result.exceptionOrNull()
            // If bind switched to another id while this request ran, the result is dropped
            // unchanged.
            _state.update { current ->
                if (current.id != id) current
                else current.copy(
                    loading = false,
                    refreshing = false,
                    business = result.getOrNull() ?: current.business,
                    error = when {
                        error == null -> null
                        current.business != null -> null
                        else -> adminMessage(error, "Could not load this business. Check your connection.")
                    },
                )
            }
            // Only a pull-to-refresh that fails over a shown business produces a toast. Background
            // reloads pass refreshing as false, so their failures stay silent.
            if (error != null && _state.value.business != null && refreshing)
                _toasts.tryEmit(adminMessage(error, "Could not refresh. Check your connection."))
        }
    }

    fun clearDialog() = _state.update {
        it.copy(dialogBusy = false, dialogError = null, fieldErrors = emptyMap(), shownPassword = null)
    }

    fun save(name: String, ownerName: String, ownerEmail: String, onDone: () -> Unit) {
        // The business is captured now, so the request uses this id even if the screen is rebound
        // before it returns.
        val before = _state.value.business ?: return
        if (_state.value.dialogBusy) return
        val cleanName = name.trim()
        val cleanOwnerName = ownerName.trim()
        val cleanOwnerEmail = ownerEmail.trim()
        val owner = before.owner
        // Only changed fields are sent; null means "leave as is".
        val changedName = cleanName.takeIf { it != before.name }
        val changedOwnerName = cleanOwnerName.takeIf { owner != null && it != owner.name }
        val changedOwnerEmail = cleanOwnerEmail.takeIf { owner != null && !it.equals(owner.email, ignoreCase = true) }
        if (changedName == null && changedOwnerName == null && changedOwnerEmail == null) {
            onDone()
            return
        }
        _state.update { it.copy(dialogBusy = true, dialogError = null, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            val result = adminAttempt {
                app.api.updateBusiness(before.id, changedName, changedOwnerName, changedOwnerEmail)
            }
            val business = result.getOrNull()
            val error = result.exceptionOrNull()
            if (business != null) {
                _state.update {
                    // dialogBusy is cleared even when the screen moved to another business, so the
                    // dialog is never left locked.
                    if (it.id == before.id) it.copy(business = business, dialogBusy = false)
                    else it.copy(dialogBusy = false)
                }
                _toasts.tryEmit("Saved")
                // onDone runs only after a successful save, from inside the coroutine.
                onDone()
            } else if (error != null) {
                val fields = adminFieldErrors(error)
                _state.update {
                    it.copy(
                        dialogBusy = false,
                        fieldErrors = fields,
                        dialogError = if (fields.isEmpty()) {
                            adminMessage(error, "Could not save. Check your connection.")
                        } else null,
                    )
                }
            }
        }
    }

    fun setActive(active: Boolean) {
        val business = _state.value.business ?: return
        // The switching flag blocks a second toggle until the first request returns.
        if (_state.value.switching) return
        _state.update { it.copy(switching = true) }
        viewModelScope.launch {
            val result = adminAttempt { app.api.setBusinessActive(business.id, active) }
            val updated = result.getOrNull()
            val error = result.exceptionOrNull()
            if (updated != null) {
                _state.update {
                    if (it.id == business.id) it.copy(business = updated, switching = false)
                    else it.copy(switching = false)
                }
                // The message follows the requested value, since the call succeeded.
                _toasts.tryEmit(
                    if (active) "Business turned on. People can sign in again."
                    else "Business turned off. Everyone was signed out.",
                )
            } else {
                _state.update { it.copy(switching = false) }
                if (error != null)
                    _toasts.tryEmit(adminMessage(error, "Could not change the business. Check your connection."))
            }
        }
    }

    fun setChatPrivacy(enabled: Boolean) {
        val business = _state.value.business ?: return
        if (_state.value.privacyBusy) return
        _state.update { it.copy(privacyBusy = true) }
        viewModelScope.launch {
            val result = adminAttempt { app.api.setBusinessChatPrivacy(business.id, enabled) }
            val updated = result.getOrNull()
            val error = result.exceptionOrNull()
            if (updated != null) {
                _state.update {
                    if (it.id == business.id) it.copy(business = updated, privacyBusy = false)
                    else it.copy(privacyBusy = false)
                }
                // This message reads chatPrivacy from the server's returned business, not the
                // requested enabled value.
                _toasts.tryEmit(
                    if (updated.chatPrivacy) "Staff chats are now private from the owner."
                    else "The owner can read staff chats again.",
                )
            } else {
                _state.update { it.copy(privacyBusy = false) }
                if (error != null)
                    _toasts.tryEmit(adminMessage(error, "Could not change private staff chats. Check your connection."))
            }
        }
    }

    /**
     * Shares dialogBusy and dialogError with save, so the two dialogs cannot submit at once.
     */
    fun resetPassword(password: String) {
        val business = _state.value.business ?: return
        if (_state.value.dialogBusy) return
        _state.update { it.copy(dialogBusy = true, dialogError = null, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            val result = adminAttempt { app.api.resetOwnerPassword(business.id, password) }
            val error = result.exceptionOrNull()
            if (error == null) {
                _state.update {
                    // The plain password is kept in state so the dialog can display it once.
                    // clearDialog and onCleared erase it.
                    if (it.id == business.id) it.copy(dialogBusy = false, shownPassword = password)
                    else it.copy(dialogBusy = false)
                }
            } else {
                val fields = adminFieldErrors(error)
                _state.update {
                    it.copy(
                        dialogBusy = false,
                        dialogError = fields["password"]
                            ?: adminMessage(error, "Could not reset the password. Check your connection."),
                    )
                }
            }
        }
    }

    override fun onCleared() {
        // The shown password is wiped before the view model is torn down.
        _state.update { it.copy(shownPassword = null) }
        super.onCleared()
    }
}
