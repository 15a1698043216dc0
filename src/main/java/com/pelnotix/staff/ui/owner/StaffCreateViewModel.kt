/*
 * Backs a form that creates a staff account: Compose state holds the typed fields and permission
 * toggles, while a StateFlow carries the saving flag, errors, loaded teams, the created member and
 * a notice. Teams are fetched once when the model is built. submit checks the fields locally,
 * calls createStaff, and then, only if group creation was ticked, makes a second ownerUpdateStaff
 * call. reset clears both the fields and the result so another account can be made.
 */
package com.pelnotix.staff.ui.owner

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.createStaff
import com.pelnotix.staff.data.ownerUpdateStaff
import com.pelnotix.staff.data.teams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** "Create staff" — creates an account, and optionally turns on group creation for it. */
class StaffCreateViewModel(application: Application) : AndroidViewModel(application) {
    val app = getApplication<App>()

    private val _state = MutableStateFlow(StaffCreateState())
    val state: StateFlow<StaffCreateState> = _state

    /**
     * These Compose-observed fields are read when submit runs, so the values sent are the ones on
     * screen at that moment.
     */
    var name by mutableStateOf("")
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var showPassword by mutableStateOf(false)

    var canEditWelcome by mutableStateOf(true)
    var canBroadcast by mutableStateOf(false)
    var verified by mutableStateOf(false)
    var canChangeSlug by mutableStateOf(true)
    var canCreateGroups by mutableStateOf(false)
    var teamIds by mutableStateOf<Set<Long>>(emptySet())

    init { loadTeams() }

    private fun loadTeams() = viewModelScope.launch {
        // A failed team load is dropped without an error, and teams keeps its default from
        // StaffCreateState.
        ownerAttempt { app.api.teams() }.getOrNull()?.let { ts ->
            _state.update { it.copy(teams = ts) }
        }
    }

    /** Fill the password field with a random one and show it. */
    fun generatePassword() {
        password = ownerRandomPassword(12)
        showPassword = true
    }

    fun toggleTeam(id: Long) {
        // A new set is assigned each time rather than changed in place, so the state holder sees
        // the change.
        teamIds = if (id in teamIds) teamIds - id else teamIds + id
    }

    /** Validates locally first, then creates the account. */
    fun submit() {
        // While a request is in flight a second tap does nothing, so only one account is created.
        if (_state.value.saving) return
        val n = name.trim()
        val e = email.trim()
        val errs = buildMap {
            if (n.length < 2) put("name", "Enter a name (at least 2 letters).")
            if (!e.contains("@") || !e.substringAfter("@").contains("."))
                put("email", "Enter a valid email address.")
            if (password.length < 8) put("password", "Use at least 8 characters.")
        }
        if (errs.isNotEmpty()) {
            _state.update { it.copy(fieldErrors = errs, error = null) }
            return
        }
        _state.update { it.copy(saving = true, error = null, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            try {
                var member = app.api.createStaff(
                    n, e, password,
                    canEditWelcome, canBroadcast, verified, canChangeSlug, teamIds.toList()
                )
                var note: String? = null
                // createStaff takes no group flag, so the new member's id is used to turn it on in
                // a second call.
                if (canCreateGroups) {
                    try {
                        member = app.api.ownerUpdateStaff(member.id, canCreateGroups = true)
                    } catch (ex: Exception) {
                        // Cancellation is rethrown so the coroutine still stops. Any other failure
                        // keeps the created member.
                        if (ex is CancellationException) throw ex
                        // The account exists; only the group flag failed. Say so plainly.
                        note = "The account was created, but group creation is still off. " +
                            "Turn on Can create groups on their page."
                    }
                }
                _state.update { it.copy(saving = false, created = member, notice = note) }
            } catch (ex: Exception) {
                if (ex is CancellationException) throw ex
                // Field errors from the server take the place of the local ones, and the general
                // message is shown only when there are none.
                val fe = ownerFieldErrors(ex)
                _state.update {
                    it.copy(
                        saving = false,
                        fieldErrors = fe,
                        error = if (fe.isEmpty()) ownerMessage(ex, "Could not create the account. Check your connection.")
                        else null,
                    )
                }
            }
        }
    }

    /** Start a fresh form for creating another account. */
    fun reset() {
        name = ""; email = ""; password = ""; showPassword = false
        canEditWelcome = true
        canBroadcast = false; verified = false; canChangeSlug = true
        canCreateGroups = false
        teamIds = emptySet()
        _state.update {
            it.copy(saving = false, error = null, fieldErrors = emptyMap(), created = null, notice = null)
        }
    }

    override fun onCleared() {
        password = "" // don't keep the password in memory
        super.onCleared()
    }
}
