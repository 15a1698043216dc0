/*
 * Drives the group info screen from one immutable GroupInfoState held in a StateFlow, plus two
 * buffered side channels: toasts for short messages and closed for popping the screen after a
 * leave or delete. bind sets the group id, starts the realtime listener once and calls load, which
 * fetches the thread and then fans out into loadMembers and loadMediaPreview. Realtime events
 * arrive through RealtimeCollector into onEvent, which patches state or triggers silent reloads.
 * Mute, pin, privacy and member actions check the viewer's permissions and a busy token, apply an
 * optimistic change, call the API in viewModelScope, then confirm or restore the saved values and
 * emit a toast. The counters generation and membersGeneration let newer requests win over stale
 * responses, and markGone bumps both when the group disappears.
 */
package com.pelnotix.staff.ui.groupchat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.Api
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.addGroupMembers
import com.pelnotix.staff.data.arr
import com.pelnotix.staff.data.deleteGroupChat
import com.pelnotix.staff.data.groupMedia
import com.pelnotix.staff.data.groupMembers
import com.pelnotix.staff.data.groupThread
import com.pelnotix.staff.data.int
import com.pelnotix.staff.data.leaveGroup
import com.pelnotix.staff.data.long
import com.pelnotix.staff.data.mapObjects
import com.pelnotix.staff.data.muteGroup
import com.pelnotix.staff.data.obj
import com.pelnotix.staff.data.pinGroupChat
import com.pelnotix.staff.data.removeGroupMember
import com.pelnotix.staff.data.reportGroup
import com.pelnotix.staff.data.searchGroup
import com.pelnotix.staff.data.setGroupMemberRole
import com.pelnotix.staff.data.str
import com.pelnotix.staff.push.Notifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Appends a page of members, skipping any whose key is already present.
 */
fun groupInfoAppendMembers(old: List<MemberRef>, page: List<MemberRef>): List<MemberRef> {
    // An empty old list returns the page unchanged; otherwise duplicates are filtered both against
    // old and within the page itself, keeping the first occurrence.
    if (old.isEmpty()) return page
    val seen = HashSet<String?>()
    for (m in old) seen.add(m.key)
    // Capacity covers the case where no page entry is a duplicate.
    val out = ArrayList<MemberRef>(old.size + page.size)
    out.addAll(old)
    // HashSet.add returns false for a key already seen, so such entries are skipped. Example: old
    // [a, b] and page [b, c, c] give [a, b, c].
    for (m in page) if (seen.add(m.key)) out.add(m)
    return out
}

/**
 * Group info screen: header, pin / notifications, members with per-row
 * role actions, privacy settings, a group-scoped search, Leave, and
 * admin controls (Delete group / Report group).
 *
 * Realtime group events are applied to the state as they arrive.
 */
class GroupInfoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The api, the realtime event stream and the store used by the methods below all come from
     * this App instance.
     */
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(GroupInfoState())
    val state: StateFlow<GroupInfoState> = _state

    /**
     * With no collector, emitted toasts are lost. With a collector, up to eight can wait in the
     * buffer; after that, tryEmit returns false and the message is discarded without suspending
     * the caller.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val toasts: SharedFlow<String> = _toasts

    /**
     * Carries either "left" or "deleted". It has no replay, so an emission made while nothing
     * collects is lost.
     */
    private val _closed = MutableSharedFlow<String>(extraBufferCapacity = 2)
    /** Leave / delete completed — pop the screen. */
    val closed: SharedFlow<String> = _closed

    // Monotonic tokens so a stale response cannot overwrite newer state.
    private var generation = 0
    /**
     * Kept separate from generation, so a member reload does not invalidate a thread load and the
     * reverse.
     */
    private var membersGeneration = 0
    /**
     * Each of these jobs is cancelled before its replacement is launched, so only the latest
     * search, typed member query or realtime reload survives its debounce delay.
     */
    private var searchJob: Job? = null
    private var queryJob: Job? = null
    private var membersReloadJob: Job? = null

    /**
     * Ids of zero or below are ignored.
     */
    fun bind(groupId: Long) {
        if (groupId <= 0) return
        val cur = _state.value
        // Returns early for the same group if it already has data, or if a first load is in flight
        // (generation above zero means load has run at least once). A failed first load leaves
        // group null and loading false, so binding again restarts from a fresh state.
        if (cur.groupId == groupId && (cur.group != null || (cur.loading && generation > 0))) return
        // A different id → drop everything from the previous group before
        // the first paint (same group on rotation keeps its screen).
        _state.value = GroupInfoState(groupId = groupId)
        // startRealtime runs only once, so switching groups reuses the single collector. onEvent
        // reads the current groupId from state for each event.
        startRealtime()
        load(pull = false)
    }

    /**
     * Set once and never cleared, because the collection lives for the whole viewModelScope.
     */
    private var realtimeStarted = false

    private fun startRealtime() {
        if (realtimeStarted) return
        realtimeStarted = true
        viewModelScope.launch {
            // Each event reaches onEvent through RealtimeCollector, which catches handler errors,
            // so a failing event does not stop this collection.
            app.realtime.events.collect(RealtimeCollector(this@GroupInfoViewModel))
        }
    }

    // ---------------------------------------------------------------------
    // Load
    // ---------------------------------------------------------------------

    fun load(pull: Boolean, silent: Boolean = false) {
        val gid = _state.value.groupId
        // No request is made once the group is gone: the state built by markGone keeps gone set
        // until bind replaces it.
        if (gid <= 0 || _state.value.gone != null) return
        // Each call claims a new generation. A response is applied only while it still holds the
        // latest value, so two quick loads cannot land out of order.
        val gen = ++generation
        // The full-screen spinner shows only for a plain first load. A pull shows refreshing
        // instead, a silent load shows neither, and a load with a group already present keeps its
        // content. Example: pull=true gives loading=false and refreshing=true.
        _state.update {
            it.copy(
                loading = !pull && !silent && it.group == null,
                refreshing = pull,
                error = null,
            )
        }
        viewModelScope.launch {
            try {
                val data = app.api.groupThread(gid)
                if (gen != generation) return@launch

                val canSee = data.viewer.can.seeMembers
                // When the viewer cannot see members, the list is cleared and marked loaded with
                // no more pages, so the members section settles empty instead of waiting for a
                // fetch. Media thumbnails are cleared when the thread is hidden.
                _state.update {
                    it.copy(
                        loading = false, refreshing = false, error = null,
                        group = groupInfoMerge(it.group, data.group),
                        viewer = data.viewer,
                        invite = data.invite,
                        preview = data.membersPreview,
                        members = if (canSee) it.members else emptyList(),
                        membersLoaded = if (canSee) it.membersLoaded else true,
                        membersMore = if (canSee) it.membersMore else false,
                        mediaPreview = if (data.hidden) emptyList() else it.mediaPreview,
                        hidden = data.hidden,
                    )
                }
                // Runs after the state update, so loadMembers reads the new viewer and passes its
                // seeMembers check.
                if (canSee) loadMembers(reset = true)

                // Best-effort: a miss leaves the Media card without thumbnails.
                if (!data.hidden) loadMediaPreview(gid)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // treated as a failed request; every catch block below follows the same rule.
                throw e
            } catch (e: Exception) {
                // A failure from a superseded load is ignored, just like a success.
                if (gen != generation) return@launch
                if (e.groupInfoIsNotFound()) {
                    // A null name makes markGone fall back to the group name currently in state.
                    markGone("not_found", name = null)
                    return@launch
                }
                val message = e.groupInfoErrorText("Could not load the group.")
                // Keep what we have visible; a failed pull still toasts.
                val hadIdentity = _state.value.group != null
                // With no group shown, the error fills the screen. With a group shown, the error
                // field stays null and the message goes to a toast instead. Silent loads fail
                // without any message.
                _state.update { it.copy(loading = false, refreshing = false, error = if (hadIdentity) null else message) }
                if (hadIdentity && !silent) _toasts.tryEmit(message)
            }
        }
    }

    /** Shared media items for the Media card. */
    private fun loadMediaPreview(gid: Long) {
        viewModelScope.launch {
            try {
                val page = app.api.groupMedia(gid, "media", null)
                // Not tied to generation: the result is dropped only if bind switched to another
                // group while the request was open.
                if (_state.value.groupId != gid) return@launch
                // Only gallery items that carry media are kept.
                val thumbs = page.items.filter { it.media != null }
                _state.update { it.copy(mediaPreview = thumbs) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Best-effort; the Media card simply shows without a thumb.
            }
        }
    }

    /** `reset` replaces with page 1; otherwise appends the next page. */
    fun loadMembers(reset: Boolean, pull: Boolean = false) {
        val s = _state.value
        val gid = s.groupId
        if (gid <= 0 || s.gone != null) return
        // Before the first thread load, the viewer is null and members may still be requested.
        // Once a viewer without seeMembers is known, no request is made.
        if (s.viewer != null && !s.viewer.can.seeMembers) return
        // Appending needs more pages and no fetch in progress. A reset skips this check and
        // supersedes any in-flight request through membersGeneration.
        if (!reset && (s.membersLoading || !s.membersMore)) return
        val gen = ++membersGeneration
        // Example: after page 3 has loaded, an append asks for page 4, while a reset always asks
        // for page 1.
        val page = if (reset) 1 else s.membersPage + 1
        // Blank or whitespace-only queries become null, so no filter is sent. Other queries are
        // sent trimmed.
        val query = s.memberQuery.trim().ifEmpty { null }
        _state.update {
            it.copy(membersLoading = true, membersRefreshing = pull, membersError = null)
        }
        viewModelScope.launch {
            try {
                val result = app.api.groupMembers(gid, query, page)
                // Only the newest members request may write its result.
                if (gen != membersGeneration) return@launch
                _state.update {
                    it.copy(
                        membersLoading = false, membersRefreshing = false,
                        members = if (reset) result.members
                        else groupInfoAppendMembers(it.members, result.members),
                        membersLoaded = true,
                        membersMore = result.hasMore,
                        membersPage = page,
                        counts = result.counts,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != membersGeneration) return@launch
                if (e.groupInfoIsNotFound()) {
                    markGone("not_found", name = null)
                    return@launch
                }
                // A failure keeps the members already shown and sets membersError. membersPage and
                // membersMore stay unchanged, so the next append retries the same page.
                _state.update {
                    it.copy(
                        membersLoading = false, membersRefreshing = false,
                        membersError = e.groupInfoErrorText("Could not load the members."),
                    )
                }
            }
        }
    }

    /**
     * The query is stored at once so the field echoes each keystroke. The fetch runs only after
     * 300 ms without another call. Example: three letters typed 100 ms apart trigger one fetch,
     * 300 ms after the last letter.
     */
    fun setMemberQuery(q: String) {
        _state.update { it.copy(memberQuery = q) }
        // Cancelling stops only a job still in its delay. A load that has already started is not
        // stopped, but the next reset bumps membersGeneration, so that load's result is discarded.
        queryJob?.cancel()
        queryJob = viewModelScope.launch {
            delay(300) // debounce typing
            loadMembers(reset = true)
        }
    }

    /**
     * Same coalescing as setMemberQuery: a burst of group.members events within 400 ms of each
     * other produces a single page-1 reload.
     */
    private fun scheduleMembersReload() {
        membersReloadJob?.cancel()
        membersReloadJob = viewModelScope.launch {
            delay(400) // realtime membership churn coalesces into one reload
            loadMembers(reset = true)
        }
    }

    // ---------------------------------------------------------------------
    // Pin / notifications
    // ---------------------------------------------------------------------

    fun mute(duration: String) {
        val s = _state.value
        val viewer = s.viewer ?: return
        // Needs a loaded viewer with the mute permission. The busy token ignores taps while a
        // request is open.
        if (!viewer.can.mute || "mute" in s.busy) return
        val gid = s.groupId
        // Optimistic: any duration other than "off" marks the viewer muted, and mutedUntil is
        // cleared until the server returns its own viewer.
        _state.update {
            it.copy(busy = it.busy + "mute",
                viewer = viewer.copy(muted = duration != "off", mutedUntil = null))
        }
        viewModelScope.launch {
            try {
                val v = app.api.muteGroup(gid, duration)
                // A returned viewer with groupId 0 or less counts as empty, and the optimistic
                // viewer stays.
                _state.update { it.copy(busy = it.busy - "mute", viewer = v.takeIf { g -> g.groupId > 0 } ?: it.viewer) }
                // Durations other than 8h, 1w and off get the generic "Muted" text.
                _toasts.tryEmit(
                    when (duration) {
                        "8h" -> "Muted for 8 hours"
                        "1w" -> "Muted for 1 week"
                        "off" -> "Notifications are on"
                        else -> "Muted"
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the mute goes back to its value from before the tap, keeping other changes.
                _state.update { it.copy(busy = it.busy - "mute", viewer = it.viewer?.copy(muted = viewer.muted, mutedUntil = viewer.mutedUntil)) }
                _toasts.tryEmit(e.groupInfoErrorText("Could not change notifications."))
            }
        }
    }

    fun togglePin() {
        val s = _state.value
        val viewer = s.viewer ?: return
        // Pinning is gated by the same mute permission, under its own busy token.
        if (!viewer.can.mute || "pin" in s.busy) return
        val gid = s.groupId
        // The target comes from the viewer read before the tap, and the same value drives the
        // request and the toast.
        val next = !viewer.pinned
        _state.update {
            it.copy(busy = it.busy + "pin", viewer = viewer.copy(pinned = next))
        }
        viewModelScope.launch {
            try {
                val v = app.api.pinGroupChat(gid, next)
                // Same groupId check as in mute.
                _state.update { it.copy(busy = it.busy - "pin", viewer = v.takeIf { g -> g.groupId > 0 } ?: it.viewer) }
                _toasts.tryEmit(if (next) "Pinned to the top of your chats" else "Unpinned")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only pinned goes back to its value from before the tap.
                _state.update { it.copy(busy = it.busy - "pin", viewer = it.viewer?.copy(pinned = viewer.pinned)) }
                _toasts.tryEmit(e.groupInfoErrorText("Could not pin the chat."))
            }
        }
    }

    // ---------------------------------------------------------------------
    // Privacy
    // ---------------------------------------------------------------------
    //
    // Changes that would reveal history ask for confirmation first; the
    // rest are applied optimistically and reverted on failure.

    /** Applies a change from the privacy panel. */
    fun requestPrivacy(ch: GroupPrivacyChange) {
        val s = _state.value
        val group = s.group ?: return
        val viewer = s.viewer ?: return
        // Only a viewer with editPrivacy can change settings. A change that groupPrivacyApply
        // leaves equal to the current privacy sends nothing.
        if (viewer.can?.editPrivacy != true) return
        val next = groupPrivacyApply(group.privacy, ch)
        if (next == group.privacy) return
        if (groupPrivacyNeedsReveal(group.privacy, next)) {
            // The change itself is stored, not the computed result, so sendPrivacy later reapplies
            // it to whatever privacy is current then.
            _state.update { it.copy(revealPending = ch) } // confirm first, then apply
            return
        }
        sendPrivacy(ch, confirmReveal = false)
    }

    fun confirmReveal() {
        // Pending is cleared before sending, so the dialog closes even if a confirm_reveal error
        // later parks the change again.
        val pending = _state.value.revealPending ?: return
        _state.update { it.copy(revealPending = null) }
        sendPrivacy(pending, confirmReveal = true)
    }

    fun cancelReveal() {
        // Dropping the pending change is all that is needed, since nothing was applied while
        // waiting for confirmation.
        _state.update { it.copy(revealPending = null) }
    }

    private fun sendPrivacy(ch: GroupPrivacyChange, confirmReveal: Boolean) {
        val s = _state.value
        val group = s.group ?: return
        // State is read again here instead of taken from the caller. The call is dropped while an
        // earlier privacy change is still open.
        if ("privacy" in s.busy) return
        val gid = s.groupId
        val applied = groupPrivacyApply(group.privacy, ch)
        val before = s.group
        // before and invite are the snapshots that the failure path restores.
        val invite = s.invite
        _state.update {
            it.copy(
                busy = it.busy + "privacy",
                // Optimistic: reverted to the previous group and invite on failure.
                group = group.copy(privacy = applied),
                invite = if (ch.inviteEnabled != null && invite != null) {
                    invite.copy(enabled = applied.inviteEnabled)
                } else if (ch.inviteEnabled != null) null else invite,
            )
        }
        viewModelScope.launch {
            try {
                val g = groupPrivacySend(app.api, gid, ch, confirmReveal)
                _state.update {
                    it.copy(
                        busy = it.busy - "privacy",
                        group = if (g.id > 0) groupInfoMerge(it.group, g) else it.group,
                    )
                }
                _toasts.tryEmit("Privacy updated")
                // A newer privacy version → re-fetch the screen.
                if (g.id > 0 && g.privacyVersion > group.privacyVersion) reloadAfterPrivacyChange()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Rolled back first on every failure, including confirm_reveal.
                _state.update { it.copy(busy = it.busy - "privacy", group = before, invite = invite) }
                // A confirm_reveal code means the server wants confirmation. The change is parked
                // in revealPending to reopen the dialog, and no error toast is shown.
                if (e.groupInfoErrorCode() == "confirm_reveal") {
                    _state.update { it.copy(revealPending = ch) }
                    return@launch
                }
                _toasts.tryEmit(e.groupInfoErrorText("Could not change the privacy settings."))
            }
        }
    }

    /**
     * Clears members, preview, media and search results, which may all depend on privacy, while
     * keeping searchQuery. The silent load then refills the preview, members if allowed, and media
     * unless the thread is hidden.
     */
    private fun reloadAfterPrivacyChange() {
        _state.update {
            it.copy(members = emptyList(), preview = emptyList(),
                membersLoaded = false,
                mediaPreview = emptyList(),
                searchDone = false, searchResults = emptyList())
        }
        load(pull = false, silent = true)
    }

    // ---------------------------------------------------------------------
    // Member actions
    // ---------------------------------------------------------------------

    fun removeMember(m: MemberRef) {
        val s = _state.value
        val viewer = s.viewer ?: return
        if (viewer.can?.removeMembers != true) return
        val token = "m:" + m.key
        // The token is per member key ("m:" plus the key), so different members can be changed at
        // once, but one member cannot. setAdmin uses the same token, so removing and promoting one
        // member cannot overlap.
        if (token in s.busy) return
        val gid = s.groupId
        // On failure these snapshots replace the members, preview and group fields wholesale.
        val beforeMembers = s.members
        val beforePreview = s.preview
        val beforeGroup = s.group
        _state.update {
            it.copy(
                busy = it.busy + token,
                members = it.members.filterNot { x -> x.key == m.key },
                preview = it.preview.filterNot { x -> x.key == m.key },
            )
        }
        viewModelScope.launch {
            try {
                val g = app.api.removeGroupMember(gid, m.key)
                _state.update {
                    // A response with an id above 0 is merged into the group; otherwise the
                    // current group is kept.
                    it.copy(busy = it.busy - token, group = if (g.id > 0) groupInfoMerge(it.group, g) else it.group)
                }
                val nm = m.name.groupInfoCleanName()
                // The cleaned name is used unless it is blank, in which case the text reads
                // "Member".
                _toasts.tryEmit("${nm.ifBlank { "Member" }} was removed")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(busy = it.busy - token, members = beforeMembers, preview = beforePreview,
                        group = beforeGroup)
                }
                _toasts.tryEmit(e.groupInfoErrorText("Could not remove this member."))
            }
        }
    }

    fun setAdmin(m: MemberRef, admin: Boolean) {
        val s = _state.value
        val viewer = s.viewer ?: return
        if (viewer.can?.promote != true) return
        val token = "m:" + m.key
        if (token in s.busy) return
        val gid = s.groupId
        val role = if (admin) "admin" else "member"
        val beforeMembers = s.members
        val beforePreview = s.preview
        // Replaces every entry whose key matches; list length is unchanged, and a list without
        // that member is returned as is.
        fun swap(list: List<MemberRef>, with: MemberRef) =
            list.map { if (it.key == with.key) with else it }
        // The role string is "admin" or "member", and the same string is sent to the server.
        val optimistic = m.copy(role = role)
        _state.update {
            it.copy(busy = it.busy + token, members = swap(it.members, optimistic),
                preview = swap(it.preview, optimistic))
        }
        viewModelScope.launch {
            try {
                val returned = app.api.setGroupMemberRole(gid, m.key, role)
                // A blank key in the reply means no usable member came back, so the optimistic
                // copy is kept.
                val confirmed = if (returned.key.isBlank()) optimistic else returned
                _state.update {
                    it.copy(busy = it.busy - token, members = swap(it.members, confirmed),
                        preview = swap(it.preview, confirmed))
                }
                val nm = m.name.groupInfoCleanName().ifBlank { "This member" }
                _toasts.tryEmit(if (admin) "$nm is now a group admin" else "$nm is no longer an admin")
                // Runs only after the role change succeeded.
                load(pull = false, silent = true) // reconcile counts + admin list
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    // The group is not restored here because the optimistic step left it
                    // unchanged.
                    it.copy(busy = it.busy - token, members = beforeMembers, preview = beforePreview)
                }
                _toasts.tryEmit(e.groupInfoErrorText("Could not change the role."))
            }
        }
    }

    /** Adds the current user to the group. */
    fun joinAsOwner() {
        val s = _state.value
        val viewer = s.viewer ?: return
        // Only a non-member with addMembers may join, and a signed-in user id from the store is
        // required.
        if (viewer.isMember || viewer.can.addMembers != true) return
        if ("join" in s.busy) return
        val myId = app.store.user?.id ?: return
        val gid = s.groupId
        _state.update { it.copy(busy = it.busy + "join") }
        viewModelScope.launch {
            try {
                val result = app.api.addGroupMembers(gid, listOf(myId))
                _state.update { it.copy(busy = it.busy - "join") }
                // Reported as a failure only when nothing was added and something was skipped.
                // Example: added=[] and skipped=[] still counts as joined.
                if (result.added.isEmpty() && result.skipped.isNotEmpty()) {
                    _toasts.tryEmit("Could not join this group.")
                } else {
                    _toasts.tryEmit("You joined the group")
                }
                // The silent reload picks up the new membership and permissions, whatever the
                // outcome.
                load(pull = false, silent = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = it.busy - "join") }
                _toasts.tryEmit(e.groupInfoErrorText("Could not join this group."))
            }
        }
    }

    // ---------------------------------------------------------------------
    // Leave / delete / report
    // ---------------------------------------------------------------------

    fun leave() {
        val s = _state.value
        val viewer = s.viewer ?: return
        // Same guard pattern as the other actions: a permission from viewer.can plus a busy token.
        if (viewer.can?.leave != true || "leave" in s.busy) return
        val gid = s.groupId
        _state.update { it.copy(busy = it.busy + "leave") }
        viewModelScope.launch {
            try {
                app.api.leaveGroup(gid)
                // forget runs before closed is emitted, so the group's notifications are cancelled
                // by the time the screen pops.
                forget(gid)
                _state.update { it.copy(busy = it.busy - "leave") }
                // The reason string lets the screen tell a leave from a delete.
                _closed.tryEmit("left")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = it.busy - "leave") }
                _toasts.tryEmit(e.groupInfoErrorText("Could not leave the group."))
            }
        }
    }

    fun deleteGroup() {
        val s = _state.value
        val viewer = s.viewer ?: return
        if (viewer.can?.deleteGroup != true || "delete" in s.busy) return
        val gid = s.groupId
        _state.update { it.copy(busy = it.busy + "delete") }
        viewModelScope.launch {
            try {
                app.api.deleteGroupChat(gid)
                // Same order as in leave: notifications first, then the busy token, then closed.
                forget(gid)
                _state.update { it.copy(busy = it.busy - "delete") }
                _closed.tryEmit("deleted")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = it.busy - "delete") }
                _toasts.tryEmit(e.groupInfoErrorText("Could not delete the group."))
            }
        }
    }

    fun report(reason: String, details: String, onDone: () -> Unit) {
        val s = _state.value
        val viewer = s.viewer ?: return
        if (viewer.can?.report != true || "report" in s.busy) return
        val gid = s.groupId
        _state.update { it.copy(busy = it.busy + "report") }
        viewModelScope.launch {
            try {
                // Blank details are sent as null. The boolean reply tells whether this user's
                // report was already pending, and it picks the toast.
                val alreadyPending = app.api.reportGroup(gid, reason, details.trim().ifEmpty { null })
                _state.update { it.copy(busy = it.busy - "report") }
                _toasts.tryEmit(
                    if (alreadyPending) "You already reported this group. The owner will review it."
                    else "Thanks. The owner will review this group."
                )
                // Runs only after success, so a failed report lets the caller keep what was
                // entered.
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = it.busy - "report") }
                _toasts.tryEmit(e.groupInfoErrorText("Could not send the report."))
            }
        }
    }

    // ---------------------------------------------------------------------
    // Group-chat-scoped search
    // ---------------------------------------------------------------------

    fun setSearchQuery(q: String) {
        _state.update { it.copy(searchQuery = q, searchError = null) }
        // Each call cancels the previous search, even one that is already waiting on the network.
        searchJob?.cancel()
        val trimmed = q.trim()
        val gid = _state.value.groupId
        // Fewer than two non-space characters clear the results without a request. Example: " a "
        // trims to "a" and stops here.
        if (trimmed.length < 2 || gid <= 0) {
            _state.update { it.copy(searchLoading = false, searchDone = false, searchResults = emptyList()) }
            return
        }
        // Hidden threads are not searchable.
        if (_state.value.hidden) {
            // A hidden thread ends the search at once as done, with the private-chat text as the
            // error.
            _state.update {
                it.copy(searchLoading = false, searchDone = true, searchResults = emptyList(),
                    searchError = Api.CHAT_PRIVATE_TEXT)
            }
            return
        }
        searchJob = viewModelScope.launch {
            // Debounce: a newer call cancels this job during the delay, before any loading flag is
            // set.
            delay(350)
            _state.update { it.copy(searchLoading = true) }
            try {
                // The viewer is read after the delay, so one pushed in the meantime is used.
                val me = _state.value.viewer
                val results = app.api.searchGroup(gid, trimmed, me?.key.orEmpty())
                    .map { it.groupInfoSafeMine(me?.key, me?.prevKey) }
                _state.update {
                    it.copy(searchLoading = false, searchDone = true, searchResults = results, searchError = null)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Search is not generation-checked; cancellation via searchJob is what prevents
                // older results from landing.
                if (e.groupInfoIsNotFound()) {
                    markGone("not_found", name = null)
                    return@launch
                }
                _state.update {
                    it.copy(searchLoading = false, searchDone = true,
                        searchError = e.groupInfoErrorText("Search did not work."))
                }
            }
        }
    }

    /**
     * Reruns the full flow on the stored query, including trimming and the 350 ms delay.
     */
    fun retrySearch() = setSearchQuery(_state.value.searchQuery)

    // ---------------------------------------------------------------------
    // Realtime events
    // ---------------------------------------------------------------------

    internal fun onEvent(e: RtEvent) {
        val gid = _state.value.groupId
        // Events are dropped before a group is bound and after it is gone. Every branch below also
        // checks the event's group id against the bound one.
        if (gid <= 0 || _state.value.gone != null) return
        val p = e.payload

        when (e.type) {
            "group.viewer" -> {
                // Apply the pushed viewer; reload only when the key or the
                // caps changed.
                if (p.long("group_id") != gid) return
                val raw = p.obj("viewer") ?: return
                val before = _state.value.viewer
                val after = GroupViewer.from(raw)
                _state.update { s -> s.copy(viewer = after) }
                // The viewer is always replaced. A reload follows only if there was no viewer
                // before, the key changed or the capability set differs, since those decide what
                // the screen may show.
                if (before == null || after.key != before.key ||
                    after.can != before.can) load(pull = false, silent = true)
            }
            "group.added" -> {
                val raw = p.obj("group") ?: return
                // Here the id sits inside the group object, not in a group_id field.
                if (raw.long("id") != gid) return
                load(pull = false, silent = true)
            }
            "group.join_request" -> {
                if (p.long("group_id") != gid) return
                // The count overwrites both the group and the viewer values, so the derived
                // pendingRequests, which takes the larger of the two, shows exactly this count.
                val count = p.int("pending_count")
                _state.update { s ->
                    s.copy(
                        group = s.group?.copy(pendingRequests = count),
                        viewer = s.viewer?.copy(pendingRequests = count),
                    )
                }
            }
            "group.updated" -> {
                val raw = p.obj("group") ?: return
                val incoming = GroupInfo.from(raw)
                if (incoming.id != gid) return
                val before = _state.value.group
                // A bumped privacy_version → merge, then re-fetch the screen.
                if (before != null && incoming.privacyVersion > before.privacyVersion) {
                    // Merged before the reload so the new privacyVersion is in state. Otherwise,
                    // or when no group is loaded yet, the update is merged in place below.
                    _state.update { s -> s.copy(group = groupInfoMerge(before, incoming)) }
                    reloadAfterPrivacyChange()
                    return
                }
                _state.update { s ->
                    s.copy(group = groupInfoMerge(s.group, incoming))
                }
            }
            "group.message.deleted" -> {
                // Drop the deleted message from the media preview and search results.
                if (p.long("group_id") != gid) return
                // Matched against messageId for media items and against id for search results.
                val mid = p.long("message_id")
                _state.update { s ->
                    s.copy(
                        mediaPreview = s.mediaPreview.filterNot { it.messageId == mid },
                        searchResults = s.searchResults.filterNot { it.id == mid },
                    )
                }
            }
            "group.members" -> {
                if (p.long("group_id") != gid) return
                // Apply the carried counters, then reload the member list (debounced).
                val admins = p.arr("admins").mapObjects { MemberRef.from(it) }
                // admins is replaced only when the payload has that key, so a missing key keeps
                // the current list while an empty array clears it. Counters missing from the
                // payload keep their current values.
                val hasAdmins = p.has("admins")
                _state.update { s ->
                    val g = s.group ?: return@update s
                    s.copy(
                        group = g.copy(
                            admins = if (hasAdmins) admins else g.admins,
                            membersCount = p.int("members_count", g.membersCount),
                            adminsCount = p.int("admins_count", g.adminsCount),
                            staffCount = p.int("staff_count", g.staffCount),
                        ),
                    )
                }
                scheduleMembersReload()
            }
            "group.removed" -> {
                if (p.long("group_id") != gid) return
                // The reason defaults to "removed". A missing name makes markGone fall back to the
                // current group name.
                markGone(reason = p.str("reason") ?: "removed", name = p.str("name"))
            }
        }
    }

    /** Clears this group's notifications; failures are ignored. */
    private fun forget(groupId: Long) {
        try {
            // Exceptions are swallowed so leave, delete and markGone carry on regardless.
            Notifier.cancelGroup(app, groupId)
        } catch (_: Exception) {
        }
    }

    private fun markGone(reason: String, name: String?) {
        val gid = _state.value.groupId
        forget(gid)
        // Stops pending debounced work; bumping generation discards any thread load still in
        // flight.
        queryJob?.cancel()
        searchJob?.cancel()
        membersReloadJob?.cancel()
        generation++
        membersGeneration++ // an in-flight reset-load-members must not revive the screen
        _state.value = GroupInfoState(
            groupId = gid,
            loading = false,
            gone = reason,
            goneName = name ?: _state.value.group?.name.orEmpty(),
        )
    }
}
