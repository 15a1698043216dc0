/*
 * Drives a screen that creates a new team or edits an existing one. bind turns the id into a key
 * (-1 for create, the team id for edit), clears the form and starts load. load fetches the staff
 * list and, when editing, the team list at the same time, then fills the form from the matching
 * team. The form fields are Compose state the UI edits directly, while loading, saving, deleting
 * and error flags live in the StateFlow. save and delete send the current fields and call onDone
 * only on success.
 */
package com.pelnotix.staff.ui.owner

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.CustomerGroup
import com.pelnotix.staff.data.createTeam
import com.pelnotix.staff.data.deleteTeam
import com.pelnotix.staff.data.ownerStaff
import com.pelnotix.staff.data.teams
import com.pelnotix.staff.data.updateTeam
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Create (pass null) or edit a team: name, colour, and assigned staff.
 */
class TeamEditViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(TeamEditState())
    val state: StateFlow<TeamEditState> = _state

    var name by mutableStateOf("")
    var color by mutableStateOf(CustomerGroup.SWATCHES[0])
    var memberIds by mutableStateOf(setOf<Long>())

    /**
     * -2 means nothing bound, -1 means create, and any other value is the id of the team being
     * edited.
     */
    private var boundKey: Long = -2 // sentinel: not bound yet

    fun bind(teamId: Long?) {
        val key = teamId ?: -1L
        // Binding the same id again, for example on recomposition, keeps the user's edits and
        // skips reloading.
        if (key == boundKey) return
        boundKey = key
        name = ""
        color = CustomerGroup.SWATCHES[0]
        memberIds = emptySet()
        _state.value = TeamEditState()
        load()
    }

    fun load() {
        val key = boundKey
        // Calling load before any bind does nothing.
        if (key == -2L) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // coroutineScope lets the two async fetches run together, and return@coroutineScope
            // ends the load early on any error.
            coroutineScope {
                // On create (key == -1) there's no team to look up.
                val staffDeferred = async { ownerAttempt { app.api.ownerStaff() } }
                val teamsDeferred = async {
                    ownerAttempt { if (key < 0) emptyList() else app.api.teams() }
                }
                val staffResult = staffDeferred.await()
                val teamsResult = teamsDeferred.await()
                // A different team was bound while this load ran, so its results are dropped.
                if (key != boundKey) return@coroutineScope

                val staff = staffResult.getOrNull()
                val teamCause = teamsResult.exceptionOrNull()
                // In create mode team stays null, so the not-found check further down is skipped.
                val team = if (key >= 0) teamsResult.getOrNull()?.firstOrNull { it.id == key } else null
                // The staff failure is checked first, so its message wins when both fetches fail.
                // "Could not load." is used only if staff is null with no recorded cause.
                if (staff == null) {
                    val cause = staffResult.exceptionOrNull()
                    _state.update {
                        it.copy(
                            loading = false,
                            error = cause?.let { e -> ownerMessage(e, "Could not load the staff list. Check your connection.") }
                                ?: "Could not load.",
                        )
                    }
                    return@coroutineScope
                }
                if (teamCause != null) {
                    _state.update {
                        it.copy(
                            loading = false,
                            error = ownerMessage(teamCause, "Could not load the team. Check your connection."),
                        )
                    }
                    return@coroutineScope
                }
                if (key >= 0 && team == null) {
                    _state.update {
                        it.copy(
                            loading = false,
                            error = "This team was not found. It may have been deleted.",
                        )
                    }
                    return@coroutineScope
                }
                // On a successful edit load, the loaded values replace the form fields, including
                // anything typed before a retried load.
                team?.let {
                    name = it.name
                    color = it.color
                    memberIds = it.members.map { m -> m.id }.toSet()
                }
                _state.update {
                    it.copy(loading = false, error = null, team = team, staff = staff)
                }
            }
        }
    }

    fun toggleMember(id: Long) {
        // A new set is assigned instead of changing the old one, so the state change is seen.
        memberIds = if (id in memberIds) memberIds - id else memberIds + id
    }

    fun save(onDone: () -> Unit) {
        // The saving flag makes repeated taps during a request do nothing.
        if (_state.value.saving) return
        val trimmed = name.trim()
        // Length is checked after trimming, so " A " becomes "A" (length 1) and is rejected.
        if (trimmed.length < 2) {
            _state.update { it.copy(saveError = "Enter a team name.") }
            return
        }
        // The key is captured here, so a bind during the request does not change which team is
        // saved.
        val key = boundKey
        _state.update { it.copy(saving = true, saveError = null) }
        viewModelScope.launch {
            try {
                val ids = memberIds.toList()
                if (key >= 0) {
                    app.api.updateTeam(key, trimmed, color, ids)
                } else {
                    app.api.createTeam(trimmed, color, ids)
                }
                _state.update { it.copy(saving = false) }
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A server error on the name field is shown in place of the general message.
                val errs = ownerFieldErrors(e)
                _state.update {
                    it.copy(
                        saving = false,
                        saveError = errs["name"] ?: ownerMessage(e, "Could not save. Check your connection."),
                    )
                }
            }
        }
    }

    fun delete(onDone: () -> Unit) {
        val key = boundKey
        // Delete works only for an existing team. Create mode (-1) and unbound (-2) return at
        // once, as do repeated taps.
        if (key < 0 || _state.value.deleting) return
        _state.update { it.copy(deleting = true, saveError = null) }
        viewModelScope.launch {
            try {
                app.api.deleteTeam(key)
                _state.update { it.copy(deleting = false) }
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    // Delete failures reuse saveError, so the screen shows them where save errors
                    // appear.
                    it.copy(deleting = false, saveError = ownerMessage(e, "Could not delete the team. Check your connection."))
                }
            }
        }
    }
}
