/*
 * Runs the add-members sheet around a single StateFlow of `GroupMemberAddState`. `bind` resets
 * that state and starts three independent loads: group info with existing members, the first
 * customers page, and the staff directory. Each load writes its own slice of the state. `setQuery`
 * debounces typing and then reloads both pickers, with generation counters discarding responses
 * that a newer load has overtaken. `toggle` builds the selection within the group's remaining
 * room, and `add` submits it split by kind. Outcomes are reported through the one-shot `toasts`
 * and `done` flows.
 */
package com.pelnotix.staff.ui.groupchat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.CustomerRow
import com.pelnotix.staff.data.StaffDirEntry
import com.pelnotix.staff.data.addGroupMembers
import com.pelnotix.staff.data.groupMembers
import com.pelnotix.staff.data.groupThread
import com.pelnotix.staff.data.staffDirectory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Normalize a CustomerRow into the shared pick shape, deriving the status-or-country label.
 *  Stable key "c<id>". */
fun groupMemberPickOfCustomer(r: CustomerRow): GroupMemberPick {
    // The `when` adds only the first matching status. A blocked customer gives "Customer ·
    // Blocked", an online one gives "Customer · Online", and otherwise a non-blank country such as
    // "Chile" gives "Customer · Chile"; with none of these the label is just "Customer".
    val c = r.customer
    val country = c.countryName?.takeIf { it.isNotBlank() }
    val label = buildList {
        add("Customer")
        when { c.blocked -> add("Blocked"); c.online -> add("Online"); country != null -> add(country) }
    }
    // Blank avatar URLs become null, so only non-blank strings reach the pick.
    return GroupMemberPick(
        kind = "customer", id = c.id, name = c.displayName,
        avatarUrl = c.avatarUrl?.takeIf { it.isNotBlank() },
        subtitle = label.joinToString(" · "), online = c.online,
        verified = false, guest = c.isGuest, blocked = c.blocked,
    )
}

/** Server roster row → pick. Stable key "u<id>". */
fun groupMemberPickOfStaff(e: StaffDirEntry): GroupMemberPick = GroupMemberPick(
    kind = "user", id = e.id, name = e.name, avatarUrl = e.avatarUrl,
    subtitle = (if (e.role == "owner") "Owner" else "Staff") + if (e.online) " · Online" else "",
    online = e.online, verified = e.verified, guest = false, blocked = false,
)

/** Append a fetched page onto the accumulated list, de-duping by stable key so a pick
 *  already in the list is never added twice. */
fun groupMemberAppend(old: List<GroupMemberPick>, page: List<GroupMemberPick>): List<GroupMemberPick> {
    // The set is seeded with the old keys, and `seen.add` returns false for a repeat, so
    // duplicates inside the page are dropped too. For example, old [c1, c2] plus page [c2, c3, c3]
    // gives [c1, c2, c3].
    val seen = HashSet<String>().apply { old.forEach { add(it.key) } }
    return ArrayList<GroupMemberPick>(old.size + page.size).apply {
        addAll(old)
        page.forEach { if (seen.add(it.key)) add(it) }
    }
}

/**
 * View model for the "add members" sheet. Candidates come from two pickers:
 * the caller's own customers and the staff directory.
 */
class GroupMemberAddViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()

    private val _state = MutableStateFlow(GroupMemberAddState())
    val state: StateFlow<GroupMemberAddState> = _state

    /**
     * `tryEmit` never suspends. With no active collector the toast is simply lost, and a collector
     * more than four values behind causes further toasts to be dropped.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /** Emitted once at least one person has actually been added. */
    private val _done = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val done: SharedFlow<Unit> = _done

    // Generation counters let a stale response be dropped once a newer load
    // of the same picker has started.
    private var customersGen = 0
    /**
     * Each load increments its counter before launching and compares it again when the result
     * arrives. Only the most recent call of each picker therefore writes its result or error.
     */
    private var staffGen = 0

    /**
     * Holds the pending debounce coroutine so the next keystroke can cancel it.
     */
    private var queryJob: Job? = null

    /** Start working on a group. Binding the same id again does nothing. */
    fun bind(groupId: Long) {
        // Ids of 0 or less are ignored, and re-binding the current group keeps its loaded lists
        // and selection.
        if (groupId <= 0L || _state.value.groupId == groupId) return
        // Replacing the whole state drops the previous group's lists, query and selection. The
        // member cap is read from settings at bind time.
        _state.value = GroupMemberAddState(
            groupId = groupId,
            maxMembers = app.store.settings.maxGroupMembers
        )
        // The three loads run concurrently and in no fixed order, and each updates only its own
        // fields.
        loadGroup()
        loadCustomers(reset = true)
        loadStaff()
    }

    /**
     * Reloads all three sources whichever one failed, and restarts customers from page 1.
     */
    fun retry() {
        loadGroup()
        loadCustomers(reset = true)
        loadStaff()
    }

    private fun loadGroup() {
        val gid = _state.value.groupId
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val t = app.api.groupThread(gid)
                val mine = HashSet<Long>()
                val theirs = HashSet<Long>()
                // Walk up to a few member pages to learn who is already in the
                // group; a non-zero page total replaces the summary's count.
                var count = t.group.membersCount
                // Without permission to see members, the existing-member sets stay empty and the
                // count comes from the group summary.
                if (t.viewer.can.seeMembers) {
                    var page = 1
                    // At most `MAX_MEMBER_PAGES` pages are read, so ids on later pages are not
                    // collected into the member sets.
                    while (page <= MAX_MEMBER_PAGES) {
                        val r = app.api.groupMembers(gid, null, page)
                        for (m in r.members) {
                            (m.userId)?.let { mine.add(it) }
                            (m.customerId)?.let { theirs.add(it) }
                        }
                        // For example, a summary count of 38 and a page total of 40 leave `count`
                        // at 40. A total of 0 keeps the previous value.
                        if (r.counts.total > 0) count = r.counts.total
                        if (!r.hasMore) break
                        page++
                    }
                }
                _state.update {
                    it.copy(
                        loading = false,
                        groupName = t.group.name,
                        membersCount = count,
                        canAdd = t.viewer.can.addMembers,
                        existingUsers = mine,
                        existingCustomers = theirs,
                        selected = it.selected.filterNot { p ->
                            if (p.kind == "user") p.id in mine else p.id in theirs
                        }
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not turn a cancelled
                // coroutine into an error message.
                throw e
            } catch (e: Exception) {
                // A missing group sets `gone` instead of `error`, so the screen can treat it
                // differently from a retryable failure.
                if (groupInfoIsNotFound(e)) {
                    _state.update { it.copy(loading = false, gone = "not_found") }
                } else {
                    _state.update {
                        it.copy(loading = false, error = groupInfoErrorText(e, "Could not load the group."))
                    }
                }
            }
        }
    }

    fun loadCustomers(reset: Boolean) {
        val s = _state.value
        // A non-reset call is a load-more. It is ignored while a load is running or when the
        // server reported no further pages, whereas a reset always proceeds.
        if (!reset && (s.customersLoading || !s.customersMore)) return
        val gen = ++customersGen
        // For example, after page 3 has loaded, a load-more requests page 4.
        val page = if (reset) 1 else s.customersPage + 1
        val q = s.query.trim().ifEmpty { null }
        _state.update { it.copy(customersLoading = true, customersError = null) }
        viewModelScope.launch {
            try {
                val (rows, more) = app.api.customers(page, q)
                // A response from an older generation is discarded. Its loading flag is left to
                // the newer request, which will set it when it finishes.
                if (gen != customersGen) return@launch
                val picks = rows.map { groupMemberPickOfCustomer(it) }
                _state.update {
                    it.copy(
                        customers = if (reset) picks else groupMemberAppend(it.customers, picks),
                        customersPage = page,
                        customersMore = more,
                        customersLoading = false
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != customersGen) return@launch
                _state.update {
                    it.copy(customersLoading = false, customersError = groupInfoErrorText(e, "Could not load your customers."))
                }
            }
        }
    }

    private fun loadStaff() {
        val gen = ++staffGen
        val q = _state.value.query.trim().ifEmpty { null }
        _state.update { it.copy(staffLoading = true, staffError = null) }
        viewModelScope.launch {
            try {
                val rows = app.api.staffDirectory(q)
                if (gen != staffGen) return@launch
                _state.update {
                    it.copy(staff = rows.map { r -> groupMemberPickOfStaff(r) }, staffLoading = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != staffGen) return@launch
                _state.update {
                    it.copy(staffLoading = false, staffError = groupInfoErrorText(e, "Could not load the team."))
                }
            }
        }
    }

    fun setQuery(q: String) {
        // The query is capped at 60 characters and stored immediately, but the reload waits for
        // the debounce.
        _state.update { it.copy(query = q.take(60)) }
        // Each keystroke cancels the pending reload, so loading starts only after 350 ms without
        // typing.
        queryJob?.cancel()
        queryJob = viewModelScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            loadCustomers(reset = true)
            loadStaff()
        }
    }

    fun setTab(tab: String) {
        // Any value other than "staff" falls back to "customers".
        _state.update { it.copy(tab = if (tab == "staff") "staff" else "customers") }
    }

    /**
     * Queue or dequeue a person. A member (or blocked candidate) is a no-op.
     * Queuing beyond the group's remaining room is refused with a toast.
     */
    fun toggle(p: GroupMemberPick) {
        val s = _state.value
        if (s.isMember(p) || p.blocked) return
        // Deselecting is always allowed, even when the group is full.
        if (s.isSelected(p)) {
            _state.update { it.copy(selected = it.selected.filterNot { x -> x.key == p.key }) }
            return
        }
        // `room` already counts queued picks. For example, with a cap of 256, 255 members and 1
        // pick queued, `room` is 0 and the next pick is refused.
        if (s.room <= 0) {
            _toasts.tryEmit("This group is full (${s.maxMembers} members).")
            return
        }
        _state.update { it.copy(selected = it.selected + p) }
    }

    /** Add everyone queued. */
    fun add() {
        val s = _state.value
        // This blocks submitting without permission, a second submit while one is in flight, and
        // an empty selection.
        if (!s.canAdd || s.adding || s.selected.isEmpty()) return
        val userIds = s.selected.filter { it.kind == "user" }.map { it.id }
        val customerIds = s.selected.filter { it.kind == "customer" }.map { it.id }
        val gid = s.groupId
        _state.update { it.copy(adding = true) }
        viewModelScope.launch {
            try {
                val r = app.api.addGroupMembers(gid, userIds, customerIds)
                // The selection is cleared after any successful response, including one where
                // everyone was skipped.
                _state.update { it.copy(adding = false, selected = emptyList()) }
                val added = r.added.size
                val skipped = r.skipped.size
                // For example, 2 added and 1 skipped gives "2 added. 1 could not be added.", and 0
                // added with 0 skipped gives "Done".
                val toast = when {
                    added > 0 && skipped > 0 -> "$added added. $skipped could not be added."
                    added == 1 -> "1 person added"
                    added > 1 -> "$added people added"
                    skipped > 0 -> "Nobody could be added. They may be blocked or not your customers."
                    else -> "Done"
                }
                _toasts.tryEmit(toast)
                // `done` is emitted only when at least one person was actually added.
                if (added > 0) _done.tryEmit(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The selection is kept on failure so the same people can be submitted again.
                _state.update { it.copy(adding = false) }
                // Prefer the server's first per-member error over a generic message.
                val membersErr = (e as? ApiException)?.errors
                    ?.optJSONArray("members")?.optString(0, "").orEmpty()
                _toasts.tryEmit(
                    membersErr.ifBlank { groupInfoErrorText(e, "Could not add these people.") }
                )
            }
        }
    }

    private companion object {
        /**
         * Bounds the number of member pages walked and the search debounce delay in milliseconds.
         */
        const val MAX_MEMBER_PAGES = 6
        const val SEARCH_DEBOUNCE_MS = 350L
    }
}
