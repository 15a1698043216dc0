/*
 * Backs an owner's requests screen, keeping the staff-applicant list and the paged
 * subscription-request list in one state flow, along with their filters, loading flags and pending
 * counts. start loads both lists. Each load cancels the previous fetch for its list before
 * launching a new one. Each fetch reads the current filter, calls the API and drops its response
 * if the filter changed meanwhile. Approve and decline change the list and counts before the
 * server replies, then confirm, resync or roll back when it does, and emit one-shot messages on
 * notices. Every count change is also passed to app.store through ownerV3StoreCounts.
 */
package com.pelnotix.staff.ui.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.AccountInfo
import com.pelnotix.staff.data.StaffApplicant
import com.pelnotix.staff.data.SubscriptionEntry
import com.pelnotix.staff.data.approveApplicant
import com.pelnotix.staff.data.approveSubscriptionRequest
import com.pelnotix.staff.data.rejectApplicant
import com.pelnotix.staff.data.rejectSubscriptionRequest
import com.pelnotix.staff.data.staffApplicants
import com.pelnotix.staff.data.subscriptionRequests
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ═════════════════════════════════════════════════════════════════════════════
// Requests inbox — two streams behind one segmented screen.
//
//   1. JOIN REQUESTS   staff applicants
//   2. CHAT REQUESTS   subscription requests, paged
//
// The pending counts come from the server with each fetch.
//
// Realtime: new or handled request events trigger a quiet refetch of the
// matching stream. Debounced 700 ms, per stream.
// ═════════════════════════════════════════════════════════════════════════════

class OwnerRequestsViewModel(application: Application) : AndroidViewModel(application) {

    private val app: App = getApplication()
    private val _state = MutableStateFlow(OwnerRequestsState())
    val state: StateFlow<OwnerRequestsState> = _state
    val account: StateFlow<AccountInfo?> = app.store.accountFlow
    /**
     * tryEmit never suspends; with subscribers present, a notice is dropped when six are already
     * buffered and unread.
     */
    private val _notices = MutableSharedFlow<OwnerRequestsNotice>(extraBufferCapacity = 6)
    internal val notices: SharedFlow<OwnerRequestsNotice> = _notices

    /**
     * Makes start run once per instance, so a later call cannot reset the tab or reload the lists.
     */
    private var started = false
    /**
     * joinJob and subJob hold user-triggered fetches; quietJoin and quietSub hold the debounced
     * realtime fetches.
     */
    private var joinJob: Job? = null
    private var subJob: Job? = null
    private var quietJoin: Job? = null
    private var quietSub: Job? = null

    init {
        viewModelScope.launch {
            // Runs for the life of viewModelScope; event types other than these four are ignored.
            app.realtime.events.collect { event ->
                when (event.type) {
                    "subscription.request_handled", "subscription.request" -> scheduleQuiet(false)
                    "staff.request_handled", "staff.join_request" -> scheduleQuiet(true)
                }
            }
        }
    }

    fun start(initialTab: String) {
        if (started) return
        started = true
        // Any value other than "subscription" falls back to the join tab.
        _state.update { it.copy(tab = if (initialTab == "subscription") "subscription" else "join") }
        loadJoin(first = true)
        loadSubs(first = true)
    }

    fun selectTab(tab: String) {
        if (tab == "join" || tab == "subscription") _state.update { it.copy(tab = tab) }
    }
    fun setJoinFilter(f: String) {
        // Anything but "rejected" becomes "pending". Clearing applicants here makes loadJoin show
        // the full loading state, because that state depends on an empty list.
        val next = if (f == "rejected") "rejected" else "pending"
        if (_state.value.joinFilter == next) return
        _state.update { it.copy(joinFilter = next, joinLoading = true, joinError = null, applicants = emptyList()) }
        loadJoin(first = true)
    }
    fun setSubFilter(f: String) {
        val next = if (f == "all") "all" else "pending"
        if (_state.value.subFilter == next) return
        // Paging restarts at page 1 so the next load replaces the list instead of appending.
        _state.update { it.copy(subFilter = next, subLoading = true, subError = null, entries = emptyList(), subPage = 1, subHasMore = false) }
        loadSubs(first = true)
    }
    /**
     * Refresh uses the refreshing flag. Retry uses first = true, which shows full loading only
     * when the list is empty.
     */
    fun refresh() { if (_state.value.tab == "subscription") loadSubs(first = false) else loadJoin(first = false) }
    fun retry() { if (_state.value.tab == "subscription") loadSubs(first = true) else loadJoin(first = true) }

    /**
     * Each event cancels the pending timer, so events 200 ms apart produce one fetch 700 ms after
     * the last. These fetches set no loading or refreshing flag, and the chat stream reloads page
     * 1 and replaces its list.
     */
    private fun scheduleQuiet(join: Boolean) {
        if (join) {
            quietJoin?.cancel()
            quietJoin = viewModelScope.launch { delay(700); fetchJoin() }
        } else {
            quietSub?.cancel()
            quietSub = viewModelScope.launch { delay(700); fetchSubs(page = 1, append = false) }
        }
    }

    // ── join applicants ─────────────────────────────────────────────────────

    private fun loadJoin(first: Boolean) {
        // Full loading only on a first load with no rows, so existing rows stay visible during a
        // reload.
        _state.update { it.copy(
            joinLoading = first && it.applicants.isEmpty(),
            joinRefreshing = !first,
            joinError = null) }
        // Cancelling the earlier fetch keeps its late response from overwriting the newer one.
        joinJob?.cancel()
        joinJob = viewModelScope.launch { fetchJoin() }
    }

    private suspend fun fetchJoin() {
        // The filter is read before the call so that a filter change during the request discards
        // this response.
        val filter = _state.value.joinFilter
        val result = ownerV3Attempt { app.api.staffApplicants(filter) }
        val ok = result.getOrNull()
        val err = result.exceptionOrNull()
        if (filter != _state.value.joinFilter) return
        // joinError is set only when nothing else is on screen. Otherwise the old rows and count
        // stay, and a notice reports the failure.
        _state.update {
            it.copy(
                joinLoading = false,
                joinRefreshing = false,
                joinError = if (err != null && it.applicants.isEmpty()) ownerV3Message(err, "Could not load the requests. Check your connection.") else null,
                applicants = ok?.first ?: it.applicants,
                joinPending = ok?.second ?: it.joinPending)
        }
        // Passes the join count and null for the subscription count.
        ok?.let { ownerV3StoreCounts(app.store, it.second, null) }
        if (err != null && _state.value.applicants.isNotEmpty())
            _notices.tryEmit(OwnerRequestsNotice(ownerV3Message(err, "Could not refresh. Check your connection.")))
    }

    fun approve(a: StaffApplicant) {
        val key = "j${a.id}"   // marks the row busy while the decision is in flight
        if (_state.value.busy.contains(key)) return
        // Saved so a rollback can put the row back where it was.
        val idx = _state.value.applicants.indexOfFirst { it.id == a.id }
        // Only a pending applicant lowers the counter, so approving a rejected one leaves it
        // unchanged.
        val wasPending = a.approvalStatus == "pending"
        _state.update { it.copy(
            busy = it.busy + key,
            applicants = it.applicants.filterNot { r -> r.id == a.id },
            joinPending = if (wasPending && it.joinPending > 0) it.joinPending - 1 else it.joinPending) }
        // A negative count is passed on as null.
        if (wasPending) ownerV3StoreCounts(app.store, _state.value.joinPending.takeIf { it >= 0 }, null)
        viewModelScope.launch {
            // Success keeps the row removed. A 404 counts as already handled: the row stays
            // removed and the list is refetched. Any other error puts the row back and restores
            // the count.
            val ok = ownerV3Attempt { app.api.approveApplicant(a.id) }
            val err = ok.exceptionOrNull()
            when {
                err == null -> {
                    _state.update { it.copy(busy = it.busy - key) }
                    // Only this notice carries the applicant id.
                    _notices.tryEmit(OwnerRequestsNotice("${a.name} can now sign in and chat.", a.id))
                }
                ownerV3Status(err) == 404 -> {
                    _state.update { it.copy(busy = it.busy - key) }
                    _notices.tryEmit(OwnerRequestsNotice("This request was already handled."))
                    fetchJoin()
                }
                else -> {
                    restoreApplicant(a, idx, key, wasPending)
                    _notices.tryEmit(OwnerRequestsNotice(ownerV3Message(err, "Could not approve. Check your connection.")))
                }
            }
        }
    }

    fun decline(a: StaffApplicant, note: String) {
        val key = "j${a.id}"
        if (_state.value.busy.contains(key)) return
        val idx = _state.value.applicants.indexOfFirst { it.id == a.id }
        // Unlike approve, this lowers the count whatever the applicant's status. The rollback
        // below adds it back with wasPending = true to match.
        _state.update { it.copy(
            busy = it.busy + key,
            applicants = it.applicants.filterNot { r -> r.id == a.id },
            joinPending = if (it.joinPending > 0) it.joinPending - 1 else it.joinPending) }
        ownerV3StoreCounts(app.store, _state.value.joinPending.takeIf { it >= 0 }, null)
        // The note is trimmed and capped at 300 characters; a blank note is sent as null.
        val cleanNote = note.trim().take(300)
        viewModelScope.launch {
            val ok = ownerV3Attempt { app.api.rejectApplicant(a.id, cleanNote.ifEmpty { null }) }
            val err = ok.exceptionOrNull()
            when {
                err == null -> {
                    _state.update { it.copy(busy = it.busy - key) }
                    _notices.tryEmit(OwnerRequestsNotice("Declined. ${a.name} cannot sign in."))
                }
                ownerV3Status(err) == 404 -> {
                    _state.update { it.copy(busy = it.busy - key) }
                    _notices.tryEmit(OwnerRequestsNotice("This request was already handled."))
                    fetchJoin()
                }
                else -> {
                    restoreApplicant(a, idx, key, wasPending = true)
                    _notices.tryEmit(OwnerRequestsNotice(ownerV3Message(err, "Could not decline. Check your connection.")))
                }
            }
        }
    }

    /**
     * Removes any copy of the row first, for example one brought back by a quiet refetch, so the
     * reinsert cannot duplicate it.
     */
    private fun restoreApplicant(a: StaffApplicant, idx: Int, key: String, wasPending: Boolean) {
        _state.update {
            val list = it.applicants.filterNot { x -> x.id == a.id }.toMutableList()
            // Clamps the saved index: with idx 5 and three rows left, the row goes at 3, and an
            // idx of -1 goes at 0.
            list.add(idx.coerceAtMost(list.size).coerceAtLeast(0), a)
            it.copy(applicants = list, busy = it.busy - key,
                joinPending = if (wasPending && it.joinPending >= 0) it.joinPending + 1 else it.joinPending)
        }
        if (wasPending) ownerV3StoreCounts(app.store, _state.value.joinPending.takeIf { it >= 0 }, null)
    }

    // ── chat requests ───────────────────────────────────────────────────────

    private fun loadSubs(first: Boolean) {
        _state.update { it.copy(
            subLoading = first && it.entries.isEmpty(),
            subRefreshing = !first,
            subError = null) }
        subJob?.cancel()
        subJob = viewModelScope.launch { fetchSubs(page = 1, append = false) }
    }

    fun loadMoreSubs() {
        val s = _state.value
        // Skips when there are no more pages, a page is already loading, or the first load is
        // running. This job is not stored in subJob, so only the filter check in fetchSubs
        // discards a stale page.
        if (!s.subHasMore || s.subLoadingMore || s.subLoading) return
        _state.update { it.copy(subLoadingMore = true) }
        // Based on the page last loaded: after page 2 it asks for page 3.
        viewModelScope.launch { fetchSubs(page = s.subPage + 1, append = true) }
    }

    private suspend fun fetchSubs(page: Int, append: Boolean) {
        val filter = _state.value.subFilter
        val result = ownerV3Attempt { app.api.subscriptionRequests(filter, page) }
        val ok = result.getOrNull()
        val err = result.exceptionOrNull()
        // Same stale-filter discard as fetchJoin.
        if (filter != _state.value.subFilter) return
        _state.update { s ->
            if (ok == null) {
                s.copy(
                    subLoading = false,
                    subRefreshing = false,
                    subLoadingMore = false,
                    subError = if (err != null && s.entries.isEmpty()) ownerV3Message(err, "Could not load the requests. Check your connection.") else null)
            } else {
                val list = if (append) {
                    // Drops ids already shown, since rows can shift between pages. If page 2
                    // repeats id 20 from page 1, only the new ids are added.
                    val seen = s.entries.map { it.id }.toSet()
                    s.entries + ok.entries.filterNot { it.id in seen }
                } else ok.entries
                // subPage records the page just fetched, so a replace sets it back to 1.
                s.copy(subLoading = false, subRefreshing = false, subError = null,
                    entries = list, subPage = page, subHasMore = ok.hasMore, subLoadingMore = false,
                    subPending = ok.pendingCount)
            }
        }
        ok?.let { ownerV3StoreCounts(app.store, null, it.pendingCount) }
        // A failed append, or a failure with rows on screen, is reported as a notice rather than
        // as subError.
        if (err != null && (append || _state.value.entries.isNotEmpty()))
            _notices.tryEmit(OwnerRequestsNotice(ownerV3Message(err, "Could not load. Check your connection.")))
    }

    fun approveSub(e: SubscriptionEntry, days: Int?, note: String) = decideSub(e, approve = true, days = days, note = note)
    fun declineSub(e: SubscriptionEntry, note: String) = decideSub(e, approve = false, days = null, note = note)

    private fun decideSub(e: SubscriptionEntry, approve: Boolean, days: Int?, note: String) {
        val key = "s${e.id}"
        if (_state.value.busy.contains(key)) return
        val idx = _state.value.entries.indexOfFirst { it.id == e.id }
        // In the "all" view the row stays and is updated in place from the server's reply. In the
        // "pending" view it is removed at once.
        val keep = _state.value.subFilter == "all"
        _state.update { s ->
            s.copy(busy = s.busy + key,
                entries = if (keep) s.entries else s.entries.filterNot { it.id == e.id },
                subPending = if (s.subPending > 0) s.subPending - 1 else s.subPending)
        }
        ownerV3StoreCounts(app.store, null, _state.value.subPending.takeIf { it >= 0 })
        val cleanNote = note.trim().take(300)
        // Days are clamped to 1–365, so 500 becomes 365 and 0 becomes 1; null stays null.
        val sendDays = days?.coerceIn(1, 365)
        viewModelScope.launch {
            val ok = ownerV3Attempt {
                if (approve) app.api.approveSubscriptionRequest(e.id, sendDays, cleanNote.ifEmpty { null })
                else app.api.rejectSubscriptionRequest(e.id, cleanNote.ifEmpty { null })
            }
            val entry = ok.getOrNull()
            val err = ok.exceptionOrNull()
            when {
                entry != null -> {
                    _state.update { s -> s.copy(busy = s.busy - key,
                        entries = if (keep) s.entries.map { if (it.id == entry.id) entry else it } else s.entries) }
                    val name = e.user.name
                    val msg = if (approve) {
                        // An empty day string gives the message without a date.
                        val day = ownerV3Day(entry.periodEnd)
                        if (day.isEmpty()) "Approved. $name can chat again." else "Approved. $name can chat until $day."
                    } else "Declined. $name gets a notification."
                    // An approval notice carries the user id; a decline passes 0L.
                    _notices.tryEmit(OwnerRequestsNotice(msg, if (approve) e.user.id else 0L))
                }
                // Either the code "not_pending" or a 404 means someone else decided first, so page
                // 1 is reloaded.
                err != null && (ownerV3Code(err) == "not_pending" || ownerV3Status(err) == 404) -> {
                    _state.update { it.copy(busy = it.busy - key) }
                    _notices.tryEmit(OwnerRequestsNotice("This request was already handled."))
                    fetchSubs(page = 1, append = false)
                }
                else -> {
                    // Reinserts at the saved index, clamped as in restoreApplicant, and adds back
                    // the pending count unless it is negative.
                    _state.update { s ->
                        val list = s.entries.filterNot { it.id == e.id }.toMutableList()
                        list.add(idx.coerceAtMost(list.size).coerceAtLeast(0), e)
                        s.copy(busy = s.busy - key, entries = list,
                            subPending = if (s.subPending >= 0) s.subPending + 1 else s.subPending)
                    }
                    ownerV3StoreCounts(app.store, null, _state.value.subPending.takeIf { it >= 0 })
                    // A "days" field error wins over a "note" one, then the general message, then
                    // the fixed text.
                    val fields = err?.let(::ownerV3FieldErrors) ?: emptyMap()
                    _notices.tryEmit(OwnerRequestsNotice(
                        fields["days"] ?: fields["note"]
                        ?: err?.let { ownerV3Message(it, "Could not save. Check your connection.") }
                        ?: "Could not save. Check your connection."))
                }
            }
        }
    }
}
