/*
 * Backs the group invite-link screen, keeping all screen data in one StateFlow and sending one-off
 * messages through a separate toast flow. bind must run first, because load, the mutations and
 * onEvent all do nothing until a positive groupId is stored. load guards its results with a
 * generation counter, so only the newest request writes state. reset and sendSetting each add a
 * key to the busy set and remove it on success or failure. A single realtime collector feeds
 * onEvent, which edits the same state.
 */
package com.pelnotix.staff.ui.groupchat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.InviteInfo
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.groupInvite
import com.pelnotix.staff.data.groupThread
import com.pelnotix.staff.data.int
import com.pelnotix.staff.data.long
import com.pelnotix.staff.data.obj
import com.pelnotix.staff.data.resetGroupInvite
import com.pelnotix.staff.data.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the group-chat invite-links screen: loads the group thread, fetches
 * the invite token when the thread didn't carry it, and flips the two
 * chat-level policies (invite link enabled, join approval).
 *
 * Every mutation is optimistic and reverted on failure, a busy key blocks
 * stacked requests, and the realtime feed keeps the screen in sync: setting
 * changes made elsewhere update the switches, `group.removed` moves to the
 * gone state, and losing `manage_invite` drops to the locked state.
 * Everything is group-scoped (`payload.group_id`).
 */
class GroupInviteViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Typed as App so the code can reach its api and realtime members.
     */
    private val app = getApplication<App>()

    /**
     * Most changes copy the current value through update, but bind, a not-found load and
     * group.removed replace the whole state so that no old fields survive.
     */
    private val _state = MutableStateFlow(GroupInviteState())
    val state: StateFlow<GroupInviteState> = _state

    /**
     * Toasts go out through tryEmit, which never suspends: a slow collector can buffer four, and
     * any more are dropped.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /**
     * Each load takes the next number, and its results are written only if no later load has
     * started since.
     */
    private var generation = 0
    /**
     * Keeps a second bind from starting another collector on the same scope.
     */
    private var realtimeStarted = false

    /** Idempotent: binds the thread and starts loading. */
    fun bind(groupId: Long) {
        // Binding the same id again does nothing; binding a different id clears invite, busy keys
        // and flags before loading.
        if (groupId <= 0L || _state.value.groupId == groupId) return
        _state.value = GroupInviteState(groupId = groupId)
        if (!realtimeStarted) {
            realtimeStarted = true
            viewModelScope.launch {
                // onEvent exceptions are swallowed so that one bad payload doesn't end collection;
                // cancellation is rethrown so clearing the ViewModel still stops it.
                app.realtime.events.collect { ev ->
                    try { onEvent(ev) } catch (ce: CancellationException) { throw ce } catch (_: Exception) { }
                }
            }
        }
        load()
    }

    fun load() {
        val gid = _state.value.groupId
        if (gid <= 0L) return
        val gen = ++generation
        // The spinner shows only while nothing has been loaded yet, so a reload keeps the current
        // content on screen.
        _state.update { it.copy(loading = it.group == null, error = null) }
        viewModelScope.launch {
            try {
                val api = app.api
                val data = api.groupThread(gid)
                // Drops this response if a newer load started while the request was running.
                if (gen != generation) return@launch
                // Without manage permission the invite is cleared and the locked state is shown,
                // so no invite request is made.
                if (!data.viewer.can.manageInvite) {
                    _state.update {
                        it.copy(loading = false, group = data.group, viewer = data.viewer,
                            invite = null, notAllowed = true)
                    }
                    return@launch
                }
                // Fetch the invite separately only when the thread didn't
                // carry the token.
                val invite = data.invite ?: api.groupInvite(gid)
                // Checked again because the second request gives another load time to start.
                if (gen != generation) return@launch
                _state.update {
                    it.copy(loading = false, group = data.group, viewer = data.viewer,
                        invite = invite, notAllowed = false)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                if (gen != generation) return@launch
                // A missing group replaces the state entirely, with gone set, so onEvent then
                // ignores everything.
                if (e.groupInfoIsNotFound()) {
                    _state.value = GroupInviteState(groupId = gid, loading = false, gone = "not_found")
                } else if (e is ApiException && e.status == 403) {
                    // A 403 keeps any group already loaded but switches to the locked state.
                    _state.update { it.copy(loading = false, notAllowed = true) }
                } else {
                    _state.update {
                        it.copy(loading = false,
                            error = e.groupInfoErrorText("Could not load the invite link."))
                    }
                }
            }
        }
    }

    /** Invalidates the old link and switches to the new one. */
    fun reset() {
        val s = _state.value
        // A reset needs a loaded invite and no reset already running; a second tap while one is
        // running is ignored.
        if (s.busy.contains("reset") || s.invite == null) return
        val gid = s.groupId
        _state.update { it.copy(busy = it.busy + "reset") }
        viewModelScope.launch {
            try {
                val fresh = app.api.resetGroupInvite(gid)
                _state.update {
                    // A response with a blank url keeps the current invite, and busy is cleared in
                    // the same emission.
                    it.copy(invite = if (fresh.url.isNotBlank()) fresh else it.invite,
                        busy = it.busy - "reset")
                }
                _toasts.tryEmit("New link ready. The old link no longer works.")
            } catch (ce: CancellationException) { throw ce }
            catch (e: Exception) {
                _state.update { it.copy(busy = it.busy - "reset") }
                _toasts.tryEmit(e.groupInfoErrorText("Could not reset the link."))
            }
        }
    }

    /** Turn the invite link off/on. */
    fun setEnabled(on: Boolean) = sendSetting("enabled",
        GroupPrivacyChange(inviteEnabled = on)) { it.copy(enabled = on) }

    /**
     * Uses its own busy key, so an approval change can run alongside an enabled change, but
     * neither can overlap with itself.
     */
    fun setApproval(on: Boolean) = sendSetting("approval",
        GroupPrivacyChange(joinApproval = on)) { it.copy(joinApproval = on) }

    private fun sendSetting(
        key: String,
        change: GroupPrivacyChange,
        localInvite: (InviteInfo) -> InviteInfo,
    ) {
        val s = _state.value
        // Toggles are ignored until both group and invite are loaded.
        val group = s.group ?: return
        val invite = s.invite ?: return
        if (s.busy.contains(key)) return
        val gid = s.groupId
        // Optimistic: both fields in one emission so the two switches and
        // the URL-disabled state move together.
        _state.update {
            // For example, setEnabled(false) sets group.privacy through groupPrivacyApply, sets
            // invite.enabled to false and adds "enabled" to busy, all in one emission.
            it.copy(
                group = group.copy(privacy = groupPrivacyApply(group.privacy, change)),
                invite = localInvite(invite),
                busy = it.busy + key,
            )
        }
        viewModelScope.launch {
            try {
                // The server's group is merged only when its id is positive; otherwise the
                // optimistic privacy stays.
                val updated = app.api.groupPrivacySend(gid, change, false)
                _state.update {
                    it.copy(
                        group = if (updated.id > 0L) groupInfoMerge(it.group, updated) else it.group,
                        busy = it.busy - key,
                    )
                }
                // Picks the message from whichever field the change set, so setApproval(false)
                // falls through to the last branch.
                _toasts.tryEmit(when {
                    change.inviteEnabled == true -> "The invite link works again"
                    change.inviteEnabled == false -> "The invite link is off"
                    change.joinApproval == true -> "New members need approval"
                    else -> "People can join without approval"
                })
            } catch (ce: CancellationException) { throw ce }
            catch (e: Exception) {
                // Revert only this setting to its pre-toggle value, keeping other changes.
                val revert = GroupPrivacyChange(
                    inviteEnabled = change.inviteEnabled?.let { group.privacy.inviteEnabled },
                    joinApproval = change.joinApproval?.let { group.privacy.joinApproval },
                )
                // For a failed setEnabled(false) that started from enabled true, revert carries
                // inviteEnabled = true and a null joinApproval. invite.enabled goes back to the
                // value saved before the toggle, while joinApproval keeps its current value.
                _state.update { cur ->
                    cur.copy(
                        group = cur.group?.let { g -> g.copy(privacy = groupPrivacyApply(g.privacy, revert)) },
                        invite = cur.invite?.let { i ->
                            i.copy(
                                enabled = if (change.inviteEnabled != null) invite.enabled else i.enabled,
                                joinApproval = if (change.joinApproval != null) invite.joinApproval else i.joinApproval,
                            )
                        },
                        busy = cur.busy - key,
                    )
                }
                _toasts.tryEmit(e.groupInfoErrorText("Could not change the setting."))
            }
        }
    }

    internal fun onEvent(e: RtEvent) {
        val s = _state.value
        val gid = s.groupId
        // Events are ignored until a group is bound and after the gone state is set.
        if (gid <= 0L || s.gone != null) return
        val p = e.payload
        when (e.type) {
            // Viewer permissions changed; losing manage_invite drops us to
            // the locked state.
            "group.viewer" -> {
                // Events for other groups are skipped.
                if (p.long("group_id") != gid) return
                // A payload with no viewer object ends handling without changing anything.
                val v = GroupViewer.from(p.obj("viewer") ?: return)
                _state.update { it.copy(viewer = v) }
                // Regaining the permission here only updates viewer; invite and notAllowed stay as
                // they are until load runs again.
                if (!v.can.manageInvite) {
                    _state.update { it.copy(invite = null, notAllowed = true) }
                }
            }
            // Group settings changed elsewhere; mirror the two invite
            // policies onto the current invite.
            "group.updated" -> {
                // The id is taken from the group object itself, not from payload.group_id.
                val updated = GroupInfo.from(p.obj("group") ?: return)
                if (updated.id != gid) return
                // Server policy values overwrite the invite's switches, including ones changed
                // optimistically, and nothing happens to the invite when none is loaded.
                _state.update {
                    it.copy(
                        group = groupInfoMerge(it.group, updated),
                        invite = it.invite?.copy(
                            enabled = updated.privacy.inviteEnabled,
                            joinApproval = updated.privacy.joinApproval,
                        ),
                    )
                }
            }
            // Pending join-request count changed.
            "group.join_request" -> {
                if (p.long("group_id") != gid) return
                // The same count is written to both group and viewer, so either source shows the
                // new number.
                val count = p.int("pending_count")
                _state.update {
                    it.copy(
                        group = it.group?.copy(pendingRequests = count),
                        viewer = it.viewer?.copy(pendingRequests = count),
                    )
                }
            }
            "group.removed" -> {
                if (p.long("group_id") != gid) return
                // A missing reason becomes "removed", and setting gone makes every later event
                // return early.
                _state.value = GroupInviteState(gid, loading = false,
                    gone = p.str("reason") ?: "removed")
            }
            else -> return
        }
    }
}
