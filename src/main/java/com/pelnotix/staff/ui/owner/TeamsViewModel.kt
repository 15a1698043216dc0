package com.pelnotix.staff.ui.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.createTeam
import com.pelnotix.staff.data.teams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Backs the teams list. */
class TeamsViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(TeamsState())
    val state: StateFlow<TeamsState> = _state

    /** First load: shows the loader only while there is nothing to display yet. */
    fun load() {
        // Ensures an existing list stays visible without a full-screen loader.
        _state.update { it.copy(loading = it.teams.isEmpty(), error = null) }
        viewModelScope.launch { fetch() }
    }

    /** Pull-to-refresh: keeps the current list on screen underneath the spinner. */
    fun refresh() {
        _state.update { it.copy(refreshing = true, error = null) }
        viewModelScope.launch { fetch() }
    }

    private suspend fun fetch() {
        val result = ownerAttempt { app.api.teams() }
        val error = result.exceptionOrNull()
        _state.update {
            it.copy(
                loading = false,
                refreshing = false,
                // Keep what is on screen when a refresh fails; only surface the error with
                // nothing to show.
                teams = result.getOrNull() ?: it.teams,
                error = if (error != null && it.teams.isEmpty())
                    ownerMessage(error, "Could not load the teams. Check your connection.") else null
            )
        }
    }

    fun clearCreateError() = _state.update { it.copy(createError = null) }

    /** Creates a team and inserts it into the list, then hands its id to [onCreated]. */
    fun create(name: String, color: String, onCreated: (Long) -> Unit) {
        // Rejects a second tap while a create is in flight; the flag is set before the launch, so
        // repeated calls see it at once.
        if (_state.value.creating) return
        _state.update { it.copy(creating = true) }
        viewModelScope.launch {
            try {
                val team = app.api.createTeam(name, color)
                _state.update {
                    // Drops any copy of the same id first, in case a fetch already brought the new
                    // team, so it appears once, at the end.
                    it.copy(
                        creating = false,
                        teams = it.teams.filterNot { t -> t.id == team.id }.plus(team)
                    )
                }
                // Runs after the state update, so the list already holds the team.
                onCreated(team.id)
            } catch (e: CancellationException) {
                // Rethrown so cancellation when the scope ends is not shown as a create error.
                throw e
            } catch (e: Exception) {
                // A server message on the name field wins over the generic text.
                val fields = ownerFieldErrors(e)
                _state.update {
                    it.copy(
                        creating = false,
                        createError = fields["name"]
                            ?: ownerMessage(e, "Could not create the team. Check your connection.")
                    )
                }
            }
        }
    }
}
