/*
 * Keeps the admin list of stored releases and the actions on it: loading and refreshing, switching
 * the required flag, and deleting. All screen data lives in one StateFlow that each step changes
 * through copy, while one-off messages go out on toasts. The ids in busyIds block a second action
 * on the same release; each action adds the id before its network call and removes it when the
 * call ends, whether it succeeded or failed.
 */
package com.pelnotix.staff.ui.admin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.OwnerRelease
import com.pelnotix.staff.data.adminReleases
import com.pelnotix.staff.data.deleteRelease
import com.pelnotix.staff.data.setReleaseRequired
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminReleasesViewModel(application: Application) :
    AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(AdminReleasesState())
    val state: StateFlow<AdminReleasesState> = _state

    /**
     * tryEmit never suspends; up to four messages can wait in the buffer, and any beyond that are
     * dropped.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    init {
        load(first = true)
    }

    fun refresh() = load(first = false)

    /**
     * The full loading state shows only on the first load with no list yet; refresh sets
     * refreshing instead, so the list stays on screen.
     */
    private fun load(first: Boolean) {
        _state.update {
            it.copy(
                loading = first && it.list == null,
                refreshing = !first,
                error = null,
            )
        }
        viewModelScope.launch {
            val result = adminAttempt { app.api.adminReleases() }
            val err = result.exceptionOrNull()
            val data = result.getOrNull()
            // A failed call keeps the previous list, and the error is set only when there is no
            // list at all; for example, a failed refresh over a loaded list leaves error null.
            _state.update {
                it.copy(
                    loading = false,
                    refreshing = false,
                    list = data ?: it.list,
                    error = if (err != null && it.list == null)
                        adminMessage(err, "Could not load the releases. Check your connection.") else null,
                )
            }
        }
    }

    /** Replace the row with the given release id by the result of [change]. */
    private fun replaceRow(id: Long, change: (OwnerRelease) -> OwnerRelease) {
        // Rows are matched by release id; while the list is null it stays null.
        _state.update { s ->
            s.copy(list = s.list?.copy(
                releases = s.list.releases.map { if (it.release.id == id) change(it) else it },
            ))
        }
    }

    /** Flip the mandatory flag for one version: optimistic, revert on failure. */
    fun setRequired(id: Long, required: Boolean) {
        if (id in _state.value.busyIds) return
        // The row before the change is saved so a failure can restore it; an id that is not in the
        // list does nothing.
        val original = _state.value.list?.releases?.firstOrNull { it.release.id == id } ?: return
        // The flag changes on screen before the server answers.
        replaceRow(id) { o -> o.copy(release = o.release.copy(requireUpdate = required)) }
        _state.update { it.copy(busyIds = it.busyIds + id) }
        viewModelScope.launch {
            val result = adminAttempt { app.api.setReleaseRequired(id, required) }
            result.getOrNull()?.let {
                // Reconcile with the server's copy of the row.
                replaceRow(id) { o -> o.copy(release = it.release) }
                _toasts.tryEmit(
                    if (required) "Staff must install version ${it.release.versionName}."
                    else "Update is optional now.",
                )
            } ?: run {
                // On failure the saved row comes back, undoing the change made before the call.
                replaceRow(id) { original }
                result.exceptionOrNull()?.let {
                    _toasts.tryEmit(adminMessage(it, "Could not change it. Check your connection."))
                }
            }
            _state.update { s -> s.copy(busyIds = s.busyIds - id) }
        }
    }

    /** Delete a stored version. */
    fun delete(id: Long) {
        if (id in _state.value.busyIds) return
        _state.update { it.copy(busyIds = it.busyIds + id) }
        viewModelScope.launch {
            adminAttempt { app.api.deleteRelease(id) }
                .onSuccess {
                    // The row is removed only after the server confirms, unlike setRequired, which
                    // changes the row first.
                    _state.update { s ->
                        s.copy(list = s.list?.copy(
                            releases = s.list.releases.filter { o -> o.release.id != id },
                        ))
                    }
                    _toasts.tryEmit("Version deleted")
                }
                .onFailure {
                    _toasts.tryEmit(adminMessage(it, "Could not delete it. Check your connection."))
                }
            _state.update { s -> s.copy(busyIds = s.busyIds - id) }
        }
    }
}
