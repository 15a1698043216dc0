/*
 * Holds the editable privacy settings of one group for a screen, keeping the server copy, a local
 * draft and status flags in one StateFlow. bind picks the group, starts a single realtime
 * collector and calls load, which fetches the group thread and seeds the draft. change, setPreset
 * and discard edit the draft, while save either emits saved, asks for reveal confirmation, or
 * sends the diff. Realtime events merge group updates, replace the viewer, or switch to a terminal
 * gone state.
 */
package com.pelnotix.staff.ui.groupchat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.groupThread
import com.pelnotix.staff.data.long
import com.pelnotix.staff.data.obj
import com.pelnotix.staff.data.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GroupPrivacyViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()
    private val _state = MutableStateFlow(GroupPrivacyState())
    val state: StateFlow<GroupPrivacyState> = _state

    /**
     * tryEmit never suspends: with no replay, a toast emitted while nobody collects is dropped,
     * and up to four can queue for a slow collector.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /** Emitted once the settings are saved, or when there was nothing to save. */
    private val _saved = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val saved: SharedFlow<Unit> = _saved

    /**
     * Keeps a single event collector across bind calls; a later bind to another group reuses it,
     * since onEvent reads the group id from the current state.
     */
    private var realtimeStarted = false

    fun bind(groupId: Long) {
        // Ids of zero or below are ignored, and binding the same id again keeps the draft and
        // skips the reload.
        if (groupId <= 0 || _state.value.groupId == groupId) return
        // A fresh state stops the previous group's draft and flags from carrying over.
        _state.value = GroupPrivacyState(groupId = groupId)
        if (!realtimeStarted) {
            realtimeStarted = true
            viewModelScope.launch {
                app.realtime.events.collect { e ->
                    try {
                        onEvent(e)
                    } catch (ce: CancellationException) {
                        // Cancellation is rethrown so the collector ends with the view model
                        // scope.
                        throw ce
                    } catch (ignored: Exception) {
                        // A faulty event must not stop the stream.
                    }
                }
            }
        }
        load()
    }

    fun load() {
        val gid = _state.value.groupId
        if (gid <= 0) return
        // Each load takes a new generation, and a result whose generation is stale is dropped; if
        // load 1 finishes after load 2 started, 1 != 2 and it is ignored.
        val gen = ++generation
        // The loading flag is set only while no group is shown, so a refresh keeps the current
        // content visible.
        _state.update { it.copy(loading = it.group == null, error = null) }
        viewModelScope.launch {
            try {
                val thread = app.api.groupThread(gid)
                if (gen != generation) return@launch
                _state.update {
                    it.copy(
                        loading = false,
                        group = thread.group,
                        viewer = thread.viewer,
                        // Keep a draft with local edits; otherwise seed it from the server.
                        draft = if (it.dirty) it.draft else thread.group.privacy,
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (gen != generation) return@launch
                // The whole state is replaced by a terminal one, after which onEvent ignores every
                // event because gone is set.
                if (e.groupInfoIsNotFound()) {
                    // Terminal state: the group no longer exists.
                    _state.value = GroupPrivacyState(groupId = gid, loading = false, gone = "not_found")
                    return@launch
                }
                _state.update { it.copy(loading = false, error = e.groupInfoErrorText("Could not load the privacy settings.")) }
            }
        }
    }

    fun change(ch: GroupPrivacyChange) {
        val st = _state.value
        val draft = st.draft ?: return
        // Edits are ignored while the settings are not editable or a save is in flight.
        if (!st.editable || st.saving) return
        _state.update { it.copy(draft = groupPrivacyApply(draft, ch)) }
    }

    fun setPreset(preset: String) = change(GroupPrivacyChange(preset = preset))

    fun discard() {
        // Resets the draft to the server settings, or to null if no group has loaded.
        _state.update { it.copy(draft = it.group?.privacy) }
    }

    fun save() {
        val st = _state.value
        val group = st.group ?: return
        val draft = st.draft ?: return
        if (!st.editable || st.saving) return
        // A null diff means nothing changed, and saved is still emitted.
        if (groupPrivacyDiff(group.privacy, draft) == null) {
            _saved.tryEmit(Unit); return
        }
        // Revealing hidden settings needs confirmation first.
        if (groupPrivacyNeedsReveal(group.privacy, draft)) {
            _state.update { it.copy(revealAsk = true) }; return
        }
        send(confirmReveal = false)
    }

    fun confirmReveal() {
        _state.update { it.copy(revealAsk = false) }
        // Sends with the flag set, after the user agreed to reveal the settings.
        send(confirmReveal = true)
    }

    fun cancelReveal() {
        _state.update { it.copy(revealAsk = false) }
    }

    private fun send(confirmReveal: Boolean) {
        val st = _state.value
        val group = st.group ?: return
        val draft = st.draft ?: return
        // The diff is taken again from the current state, since a realtime update may have changed
        // the group between save and confirmation.
        val change = groupPrivacyDiff(group.privacy, draft) ?: return
        val gid = st.groupId
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                val res = groupPrivacySend(app.api, gid, change, confirmReveal)
                // Merge the answer only when it carries a group.
                _state.update {
                    // An answer with id 0 or below leaves the group and draft as they were.
                    val merged = if (res.id > 0) groupInfoMerge(it.group, res) else it.group
                    it.copy(saving = false, group = merged, draft = if (res.id > 0) merged?.privacy ?: it.draft else it.draft)
                }
                _toasts.tryEmit("Privacy updated")
                _saved.tryEmit(Unit)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // The saving flag is cleared before the error is handled, so the user can retry.
                _state.update { it.copy(saving = false) }
                // The server asks for reveal confirmation: keep the draft and prompt.
                if (e.groupInfoErrorCode() == "confirm_reveal") _state.update { it.copy(revealAsk = true) }
                else _toasts.tryEmit(e.groupInfoErrorText("Could not save the privacy settings."))
            }
        }
    }

    private var generation = 0

    private fun onEvent(e: RtEvent) {
        val st = _state.value
        val gid = st.groupId
        // Events are skipped while no group is bound or after the group is gone.
        if (gid <= 0 || st.gone != null) return
        when (e.type) {
            "group.updated" -> {
                val g = e.payload.obj("group")?.let { GroupInfo.from(it) } ?: return
                // Updates for any other group are ignored.
                if (g.id != gid) return
                _state.update {
                    // Local edits are kept while the draft is dirty.
                    it.copy(group = groupInfoMerge(it.group, g), draft = if (it.dirty) it.draft else g.privacy)
                }
            }
            "group.viewer" -> {
                if (e.payload.long("group_id") != gid) return
                e.payload.obj("viewer")?.let { _state.update { s -> s.copy(viewer = GroupViewer.from(it)) } }
            }
            "group.removed" -> {
                if (e.payload.long("group_id") != gid) return
                // When the payload has no reason, the gone state uses "removed".
                _state.value = GroupPrivacyState(groupId = gid, loading = false, gone = e.payload.str("reason") ?: "removed")
            }
        }
    }
}
