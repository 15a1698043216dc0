/*
 * Loads the owner's group chats page by page through ownerGroupChats and exposes them as one
 * StateFlow of OwnerGroupsState. A SharedFlow carries one-off notice strings for errors that
 * should not replace data already on screen. Tab, query, refresh and staleness changes all go
 * through reload, which bumps a generation counter so that list and load-more responses for older
 * filters are dropped. loadMore appends later pages only while no other list load is running. A
 * separate history job opens one group and fetches 50-message pages through the raw API. It merges
 * them into the history field and ignores results for a group that is no longer open.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.ApiException
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.AccountInfo
import com.pelnotix.staff.data.ChatPrivateException
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.OwnerGroupRow
import com.pelnotix.staff.data.arr
import com.pelnotix.staff.data.bool
import com.pelnotix.staff.data.mapObjects
import com.pelnotix.staff.data.obj
import com.pelnotix.staff.data.ownerGroupChats
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * This is the fallback passed to ownerGroupsError when a history fetch fails with
 * ChatPrivateException.
 */
private const val OWNER_GROUPS_PRIVATE_TEXT = "Chats are private to staff in this business."

/**
 * Monotonic milliseconds taken from nanoTime, so staleness checks are not affected by wall-clock
 * changes; only the difference between two readings means anything.
 */
private fun ownerGroupsNowMs(): Long = System.nanoTime() / 1_000_000L

/**
 * Uses the server's message only when the error is an ApiException with non-blank text; any other
 * exception, or a blank message, yields the fallback.
 */
private fun ownerGroupsError(e: Throwable, fallback: String) =
    (e as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: fallback

/** Holds the owner's read-only group-chat list and drives paging, debounced search and the history drill-down. */
class OwnerGroupsViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()
    /**
     * groupsEnabled is seeded from stored settings and re-read after every successful, current
     * page-1 load.
     */
    private val _state = MutableStateFlow(OwnerGroupsState(groupsEnabled = app.store.settings.groupsEnabled))
    val state: StateFlow<OwnerGroupsState> = _state
    /** The current account from the store. */
    val account: StateFlow<AccountInfo?> = app.store.accountFlow

    /**
     * A buffer of 4 lets tryEmit return without suspending; when the buffer is full tryEmit
     * returns false and the notice is dropped, and with replay at zero a notice sent with no
     * collector is lost.
     */
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val notices: SharedFlow<String> = _notices

    /**
     * Each slot holds the latest launch of its kind, so that a later call can cancel it.
     */
    private var searchJob: Job? = null
    private var listJob: Job? = null
    private var moreJob: Job? = null
    private var historyJob: Job? = null
    /** Bumped on every fresh list load; a slow response from an older query/tab is dropped. */
    private var generation = 0
    /**
     * Monotonic ms of the last successful, current page-1 load; it is only read once fetchedOnce
     * is true.
     */
    private var lastFetchAt = 0L
    private var fetchedOnce = false

    /**
     * Starts the first page-1 load with the skeleton as soon as the ViewModel is created.
     */
    init { reload(initial = true) }

    /** Switch the sub-tab (active / deleted) and reload. */
    fun setTab(tab: String) {
        // Any value other than "deleted" is treated as "active".
        val clean = if (tab == "deleted") "deleted" else "active"
        if (clean == _state.value.tab) return
        // Rows are cleared first, so the reload shows the skeleton instead of the other tab's
        // rows.
        _state.update { it.copy(tab = clean, rows = emptyList(), page = 0, hasMore = false, error = null) }
        reload(initial = true)
    }

    /** Update the debounced search query; the list reloads ~350ms after typing stops. */
    fun setQuery(query: String) {
        // The query is capped at 60 characters and compared after capping, so typing past 60
        // changes nothing.
        val clean = query.take(60)
        if (clean == _state.value.query) return
        _state.update { it.copy(query = clean) }
        // Cancelling the pending job restarts the 350ms wait on each keystroke.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(350)
            // Existing rows stay visible while the new query loads, unless the list is empty.
            reload(initial = _state.value.rows.isEmpty())
        }
    }

    /**
     * Shows the refreshing indicator rather than the skeleton, whether or not rows exist.
     */
    fun refresh() = reload(initial = false, pulled = true)

    /** Reload silently once the last fetch is older than 15 seconds. */
    fun reloadIfStale() {
        // Nothing counts as stale before the first successful load; the reload started in init
        // covers that case.
        if (!fetchedOnce) return
        val staleFor = ownerGroupsNowMs() - lastFetchAt
        // For example, with the last fetch at 100000ms and now at 112000ms, staleFor is 12000 and
        // nothing happens; at 116000ms it reloads.
        if (staleFor < 15_000) return
        reload(initial = false)
    }

    /** Fetch page 1. [initial] shows the skeleton; [pulled] shows the refresh indicator; otherwise stale-while-revalidate. */
    private fun reload(initial: Boolean, pulled: Boolean = false) {
        // Incrementing before launching makes this call's gen the newest one; any list or
        // load-more response still in flight compares against it and is discarded.
        val gen = ++generation
        // Cancelling both jobs stops a load-more from appending a page for the old filter.
        listJob?.cancel()
        moreJob?.cancel()
        // loading is true only for a non-pulled reload that is initial or has no rows, so a stale
        // reload with rows keeps them shown with no indicator.
        _state.update {
            it.copy(
                loading = !pulled && (initial || it.rows.isEmpty()),
                refreshing = pulled, loadingMore = false, error = null,
            )
        }
        // Tab and query are read after the update, so the request uses the filter current at this
        // moment.
        val snapshot = _state.value
        val tab = snapshot.tab
        val query = snapshot.query.trim()
        listJob = viewModelScope.launch {
            try {
                // A blank query is sent as null.
                val page = app.api.ownerGroupChats(query.ifEmpty { null }, tab, page = 1)
                if (gen != generation) return@launch // A newer query/tab superseded this response.
                // Only a successful and current response counts as a fetch for reloadIfStale.
                lastFetchAt = ownerGroupsNowMs()
                fetchedOnce = true
                _state.update {
                    // Replacing the rows resets paging to page 1 and refreshes both tab counts.
                    it.copy(
                        rows = page.groups, page = 1, hasMore = page.hasMore,
                        loading = false, refreshing = false, error = null,
                        activeCount = page.activeCount, deletedCount = page.deletedCount,
                        groupsEnabled = app.store.settings.groupsEnabled,
                    )
                }
            } catch (t: CancellationException) {
                // Rethrowing keeps a cancelled load from being reported as an error.
                throw t
            } catch (t: Exception) {
                // A superseded request that fails leaves the state to the newer request.
                if (gen != generation) return@launch
                val message = ownerGroupsError(t, "Could not load the groups. Check your connection.")
                // With rows on screen, the error goes out as a notice and the list stays; with no
                // rows, it is stored in state.error.
                val hasData = _state.value.rows.isNotEmpty()
                _state.update { it.copy(loading = false, refreshing = false, error = if (hasData) null else message) }
                if (hasData) _notices.tryEmit(message)
            }
        }
    }

    /** Fetch the next page and append, de-duping by group id. */
    fun loadMore() {
        val s = _state.value
        // Returns when nothing remains or any list load is in flight, so scrolling can call this
        // repeatedly without starting duplicate requests.
        if (!s.hasMore || s.loadingMore || s.loading || s.refreshing) return
        // The generation is captured but not bumped; a later reload makes this result stale.
        val gen = generation
        // For example, after page 2 has loaded, page is 2, so this call asks for page 3.
        val nextPage = s.page + 1
        val tab = s.tab
        val query = s.query.trim()
        _state.update { it.copy(loadingMore = true) }
        moreJob = viewModelScope.launch {
            try {
                val page = app.api.ownerGroupChats(query.ifEmpty { null }, tab, page = nextPage)
                if (gen != generation) return@launch // The filter changed; don't mix pages.
                _state.update { current ->
                    val seen = current.rows.map { it.group.id }.toHashSet()
                    // seen.add returns false for an id that is already present, so rows repeated
                    // across pages are not shown twice. For example, with ids 1..20 loaded and a
                    // next page of 20..39, only 21..39 are appended.
                    val merged = current.rows + page.groups.filter { seen.add(it.group.id) }
                    current.copy(rows = merged, page = nextPage, hasMore = page.hasMore, loadingMore = false)
                }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                if (gen != generation) return@launch
                // Only the flag is cleared; page and hasMore stay as they were, so a later call
                // asks for the same page again.
                _state.update { it.copy(loadingMore = false) }
                _notices.tryEmit(ownerGroupsError(t, "Could not load more groups. Check your connection."))
            }
        }
    }

    /** Open a group and load its latest history page. */
    fun openHistory(row: OwnerGroupRow) {
        // Cancels any fetch for a previously opened group before replacing the history view.
        historyJob?.cancel()
        // A new view starts with loading true and no messages, from the OwnerGroupHistory
        // defaults.
        _state.update { it.copy(history = OwnerGroupHistory(groupId = row.group.id, row = row)) }
        historyJob = viewModelScope.launch { fetchHistory(row.group.id, before = null) }
    }

    fun retryHistory() {
        val view = _state.value.history ?: return
        historyJob?.cancel()
        // Retries the latest page, so a success replaces whatever messages were shown.
        _state.update { it.copy(history = view.copy(loading = true, error = null)) }
        historyJob = viewModelScope.launch { fetchHistory(view.groupId, before = null) }
    }

    /** Load the page of messages before the oldest one shown. */
    fun loadOlderHistory() {
        val view = _state.value.history ?: return
        // Skips the request while the first page or another older page is loading.
        if (!view.hasMore || view.loading || view.loadingOlder) return
        // The first message is the oldest one shown, and its id becomes the before cursor; with no
        // messages nothing is fetched.
        val before = view.messages.firstOrNull()?.id ?: return
        _state.update { it.copy(history = view.copy(loadingOlder = true)) }
        historyJob = viewModelScope.launch { fetchHistory(view.groupId, before = before) }
    }

    fun closeHistory() {
        // Cancelling stops the fetch, and the groupId check in fetchHistory also drops any result
        // that lands after the view is closed.
        historyJob?.cancel()
        _state.update { it.copy(history = null) }
    }

    /** Fetch one page of history, read-only. The first page replaces the list; older pages are prepended and de-duped. */
    private suspend fun fetchHistory(groupId: Long, before: Long?) {
        try {
            val page = ownerGroupHistoryPage(groupId, before = before)
            _state.update { current ->
                val view = current.history
                // The result is dropped if the view was closed or another group was opened in the
                // meantime.
                if (view == null || view.groupId != groupId) return@update current
                // Messages are kept oldest first: an older page goes in front of the loaded
                // messages, minus any ids already present.
                val merged = if (before == null) page.messages
                else {
                    val seen = view.messages.map { it.id }.toHashSet()
                    page.messages.filter { it.id !in seen } + view.messages
                }
                // The group from the response wins, and a page without one keeps the earlier group
                // details.
                current.copy(
                    history = view.copy(
                        loading = false, loadingOlder = false, error = null,
                        messages = merged, hasMore = page.hasMore, group = page.group ?: view.group,
                    ),
                )
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: ChatPrivateException) {
            // A private chat ends in a notice, not an error: messages are cleared and hasMore is
            // set to false, so no further paging is tried.
            val message = ownerGroupsError(t, OWNER_GROUPS_PRIVATE_TEXT)
            _state.update { current ->
                val view = current.history
                if (view == null || view.groupId != groupId) return@update current
                current.copy(
                    history = view.copy(
                        loading = false, loadingOlder = false, error = null,
                        privateText = message, messages = emptyList(), hasMore = false,
                    ),
                )
            }
        } catch (t: Exception) {
            val message = ownerGroupsError(t, "Could not load the history. Check your connection.")
            _state.update { current ->
                val view = current.history
                if (view == null || view.groupId != groupId) return@update current
                // A failed first page becomes the history error; a failed older page keeps the
                // shown messages and is reported through a notice instead.
                if (before == null) {
                    current.copy(history = view.copy(loading = false, loadingOlder = false, error = message))
                } else {
                    current.copy(history = view.copy(loadingOlder = false)) // keep already-loaded messages.
                }
            }
            if (before != null) _notices.tryEmit(message)
        }
    }

    /** Fetches one page of a group's history: GET /owner/group-chats/<id>/messages. */
    private suspend fun ownerGroupHistoryPage(groupId: Long, before: Long?): OwnerGroupHistoryPage {
        val params = buildMap {
            // before is sent only when it is positive, so a first-page request carries only
            // limit=50.
            if (before != null && before > 0) put("before", before.toString())
            put("limit", "50")
        }
        val json = app.api.get("/owner/group-chats/$groupId/messages", params)
        // group is null when the response has no group object.
        val group = obj(json, "group")?.let { GroupInfo.from(it) }
        // Each message is parsed with myKey = null, and its deleted flag is forced to false.
        val messages = mapObjects(arr(json, "messages")) { Message.fromGroup(it, myKey = null).copy(deleted = false) }
        // has_more from the response decides whether loadOlderHistory may ask for another page.
        return OwnerGroupHistoryPage(group = group, messages = messages, hasMore = json.bool("has_more"))
    }
}
