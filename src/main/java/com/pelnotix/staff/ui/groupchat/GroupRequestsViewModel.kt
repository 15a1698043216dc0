/*
 * Holds the pending join requests of one group and sends short messages through a toast flow. bind
 * picks the group, starts a single collector on the app's realtime events and calls load. load
 * fetches the pending requests and writes the result only if no newer load has started since.
 * approve and reject drop the row at once and mark it busy, then put it back at its old position
 * if the API call fails. Realtime events either schedule a reload after 300 ms or replace the
 * state with a gone state.
 */
package com.pelnotix.staff.ui.groupchat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.JoinRequestItem
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.groupJoinRequests
import com.pelnotix.staff.data.handleJoinRequest
import com.pelnotix.staff.data.long
import com.pelnotix.staff.data.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/* GroupRequestsViewModel — the pending join-request queue of one group.
 * Loads are stale-write-proof (a generation counter — a pull-to-refresh started
 * mid-flight wins over an earlier fetch landing late); realtime
 * `group.join_request` events schedule a debounced silent reload instead of
 * mutating rows; `group.removed` snaps to the gone state. */
class GroupRequestsViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()

    private val _state = MutableStateFlow(GroupRequestsState())
    val state: StateFlow<GroupRequestsState> = _state
    /**
     * With four buffer slots, tryEmit can queue a few messages for a slow collector; when the
     * buffer is full, tryEmit returns false and the message is lost.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /**
     * Guards against a second collector when bind is called again for another group; the one
     * collector reads the current groupId from state on each event.
     */
    private var realtimeStarted = false
    /**
     * Each load increments this, and its result is written only if the counter has not moved.
     * Example: a load takes gen 1, a pull-to-refresh takes gen 2, and the first answer arrives
     * last; since 1 != 2, it is dropped.
     */
    private var generation = 0
    private var silentJob: Job? = null

    fun bind(groupId: Long) {
        // Binding the same id again does nothing; a new id resets items, busy and gone before
        // loading.
        if (groupId <= 0L || _state.value.groupId == groupId) return
        _state.value = GroupRequestsState(groupId = groupId)
        if (!realtimeStarted) {
            realtimeStarted = true
            // Lives exactly as long as the viewModelScope (survives rotation).
            viewModelScope.launch {
                app.realtime.events.collect {
                    // A failing event must not stop the feed.
                    try {
                        onEvent(it)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                    }
                }
            }
        }
        load(false)
    }

    fun load(pull: Boolean, silent: Boolean = false) {
        val groupId = _state.value.groupId
        // Once the group is gone, no further load runs.
        if (groupId <= 0L || _state.value.gone != null) return
        val gen = ++generation
        // The full-screen loading flag is set only for a plain load with no items yet; a pull
        // shows refreshing, and a silent reload shows neither.
        _state.update { s ->
            s.copy(
                loading = !pull && !silent && s.items.isEmpty(),
                refreshing = pull,
                error = null,
            )
        }
        viewModelScope.launch {
            try {
                val (pending, _) = app.api.groupJoinRequests(groupId, status = "pending")
                if (gen != generation) return@launch
                // busy is read after the fetch, so a row that was approved or rejected while the
                // request was in flight stays hidden.
                val busy = _state.value.busy
                _state.update { s ->
                    s.copy(
                        // Only pending rows are kept, and a row mid-decision
                        // stays out of the list.
                        items = pending.filter { it.status == "pending" && it.id !in busy },
                        loading = false, refreshing = false, loaded = true,
                        error = null, notAllowed = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                if (groupInfoIsNotFound(e)) {
                    _state.value = GroupRequestsState(groupId = groupId, loading = false, gone = "not_found")
                    return@launch
                }
                // A 403 keeps the current items and only flags notAllowed.
                if (e is ApiException && e.status == 403) {
                    _state.update { s -> s.copy(loading = false, refreshing = false, notAllowed = true) }
                    return@launch
                }
                val msg = groupInfoErrorText(e, "Could not load the join requests.")
                val hadItems = _state.value.items.isNotEmpty()
                // A failed reload keeps the existing items: a toast instead of an error state.
                _state.update { s -> s.copy(loading = false, refreshing = false, error = if (hadItems) null else msg) }
                // Silent reloads never toast, so realtime-triggered failures stay quiet.
                if (hadItems && !silent) _toasts.tryEmit(msg)
            }
        }
    }

    fun approve(r: JoinRequestItem) = handle(r, true)
    fun reject(r: JoinRequestItem) = handle(r, false)

    private fun handle(request: JoinRequestItem, approve: Boolean) {
        val current = _state.value
        if (request.id in current.busy) return                       // double-tap guard
        val index = current.items.indexOfFirst { it.id == request.id }
        // A row no longer in the list, for example one removed by a reload, is ignored.
        if (index < 0) return
        // groupId and index are captured here, so a failure after bind switched groups does not
        // put the row into the other group's list.
        val groupId = current.groupId
        // Optimistic removal + busy until the API answers.
        _state.update { s -> s.copy(items = s.items.filterNot { it.id == request.id }, busy = s.busy + request.id) }
        viewModelScope.launch {
            try {
                app.api.handleJoinRequest(groupId, request.id, approve)
                _state.update { s -> s.copy(busy = s.busy - request.id) }
                _toasts.tryEmit(
                    if (approve) "${groupInfoCleanName(request.customerName).ifBlank { "The customer" }} joined the group"
                    else "Request declined",
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { s ->
                    val list = s.items.toMutableList()
                    // The index is clamped to the current size. If the row sat at index 5 and the
                    // list now has 3 items, it goes back at index 3. It is skipped if a reload
                    // already brought it back.
                    if (s.groupId == groupId && list.none { it.id == request.id }) list.add(index.coerceIn(0, list.size), request)
                    s.copy(items = list, busy = s.busy - request.id)
                }
                _toasts.tryEmit(
                    groupInfoErrorText(e, if (approve) "Could not approve the request." else "Could not decline the request."),
                )
            }
        }
    }

    private fun onEvent(event: RtEvent) {
        val s = _state.value
        val groupId = s.groupId
        if (groupId <= 0L || s.gone != null) return
        val p = event.payload
        when (event.type) {
            "group.join_request" -> {
                if (long(p, "group_id") != groupId) return
                // Debounced silent reload (generation-guarded).
                silentJob?.cancel()
                // Each event cancels the previous pending reload, so a burst of events less than
                // 300 ms apart ends in one silent reload.
                silentJob = viewModelScope.launch { delay(300L); load(false, true) }
            }
            "group.removed" -> {
                if (long(p, "group_id") != groupId) return
                // This replaces all state, and a missing reason defaults to "removed".
                _state.value = GroupRequestsState(groupId = groupId, loading = false, gone = str(p, "reason") ?: "removed")
            }
        }
    }
}
