/*
 * Keeps the owner reports list for one screen. load, refresh and the quiet reloads all fetch page
 * 1 through fetchFirst, and loadMore appends later pages into the same state. Each first-page
 * request takes a number from bump, and any response whose number no longer matches generation is
 * dropped, so only the newest filter or reload writes rows. report.created events from the
 * realtime stream start a quiet reload after a one-second delay that can be cancelled. Failures
 * become inline error text, or a toast when rows are already shown.
 */
package com.pelnotix.staff.ui.reports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ownerReports
import com.pelnotix.staff.ui.reviews.reviewsErrorText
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
 * Reports list VM:
 *  - Server-side status filter and query, paging with load-more append
 *  - Live socket: report.created → quiet reload after a 1s delay
 *  - Generation counter discards stale responses on filter / query change
 */
class ReportsListViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(ReportsListState())
    val state: StateFlow<ReportsListState> = _state

    // One-shot toasts routed through a SharedFlow.
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    // Current server-side filters
    private var curStatus = "open"
    private var curQuery = ""
    /**
     * Only bump changes this value. For example, load bumps it to 1, then a refresh bumps it to 2
     * before the first response lands, so the response carrying 1 is ignored.
     */
    private var generation = 0

    private fun bump(): Int {
        generation++
        _state.update { it.copy(loadingMore = false) }
        return generation
    }

    private var liveJob: Job? = null

    init {
        viewModelScope.launch {
            app.realtime.events.collect { e ->
                if (e.type == "report.created") scheduleQuietReload()
            }
        }
    }

    private fun scheduleQuietReload() {
        liveJob?.cancel()
        // Cancelling the previous job merges a burst of events, so three report.created events
        // within one second cause one fetch. bump runs only after the delay, so a pending reload
        // does not discard responses that are already in flight.
        liveJob = viewModelScope.launch { delay(1000); val g = bump(); fetchFirst(g) }
    }

    /** Load / re-load the first page for the given server-side filters. */
    fun load(status: String, query: String) {
        curStatus = status; curQuery = query
        val g = bump()
        // Rows are cleared here, so a failure of this load always shows inline error text rather
        // than a toast.
        _state.update { it.copy(loading = true, refreshing = false, reports = emptyList(), hasMore = false, page = 1, error = null) }
        viewModelScope.launch { fetchFirst(g) }
    }

    /** Reload the first page with the refreshing indicator. */
    fun refresh() {
        val g = bump()
        _state.update { it.copy(refreshing = true, error = null) }
        viewModelScope.launch { fetchFirst(g) }
    }

    /** Quiet reload of the first page, without a spinner. */
    fun reloadQuiet() {
        liveJob?.cancel()
        liveJob = viewModelScope.launch { val g = bump(); fetchFirst(g) }
    }

    private suspend fun fetchFirst(g: Int) {
        try {
            val page = app.api.ownerReports(status = curStatus, q = curQuery, page = 1)
            // This check comes after the suspending call because another bump may have happened
            // while the request was pending.
            if (g != generation) return
            _state.update {
                it.copy(
                    loading = false, refreshing = false,
                    reports = page.reports, counts = page.counts,
                    hasMore = page.hasMore, page = 1, error = null,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (g != generation) return
            val msg = reviewsErrorText(e, "Could not load the reports.")
            // If rows are still shown, as after a refresh, the list stays and the message goes to
            // a toast. If no rows are shown, the message appears as inline error text.
            val hadData = _state.value.reports.isNotEmpty()
            _state.update { it.copy(loading = false, refreshing = false, error = if (hadData) null else msg) }
            if (hadData) _toasts.tryEmit(msg)
        }
    }

    /** Append next page. */
    fun loadMore() {
        val s = _state.value
        // reloadQuiet sets neither loading nor refreshing, so an append can still overlap it. The
        // page check below handles that case.
        if (!s.hasMore || s.loadingMore || s.loading || s.refreshing) return
        val g = generation
        // The filters are captured now, so the request matches the rows it extends even if load
        // changes them meanwhile.
        val status = curStatus; val query = curQuery
        val nextPage = s.page + 1
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val page = app.api.ownerReports(status = status, q = query, page = nextPage)
                if (g != generation) return@launch
                _state.update {
                    // A page-1 reload landed meanwhile, so this page no longer follows the rows shown.
                    if (it.page != s.page) return@update it.copy(loadingMore = false)
                    val existing = it.reports.map { r -> r.id }.toSet()
                    // Rows whose id is already listed are skipped, so an item that shows up again
                    // on the next page is not shown twice.
                    val fresh = page.reports.filter { r -> r.id !in existing }
                    it.copy(
                        reports = it.reports + fresh,
                        counts = page.counts,
                        hasMore = page.hasMore,
                        page = nextPage,
                        loadingMore = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (g != generation) return@launch
                _state.update { it.copy(loadingMore = false) }
                // Silent: no error text or toast on pagination failure
            }
        }
    }
}
