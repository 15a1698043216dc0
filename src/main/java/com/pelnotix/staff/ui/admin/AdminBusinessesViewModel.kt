package com.pelnotix.staff.ui.admin

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.platformBusinesses
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Platform admin list of submitted businesses: search, status filter,
 * refresh and paged load-more.
 *
 * `reload()` restarts from page 1, `loadMore()` appends deduplicated by business id.
 */
class AdminBusinessesViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()
    private val _state = MutableStateFlow(AdminBusinessesState())
    val state: StateFlow<AdminBusinessesState> = _state

    private var listJob: Job? = null
    private var moreJob: Job? = null
    private var generation = 0
    private var lastFetchAt = 0L

    init { reload(first = true) }

    /** Debounced search; restarts the list from page 1. */
    fun setQuery(q: String) {
        // Capped before comparing, so typing past 60 characters triggers no reload.
        val next = q.take(60)
        if (next == _state.value.query) return
        _state.update { it.copy(query = next) }
        reload(first = true, debounce = true)
    }

    /** All / active / inactive status tabs; anything else falls back to "all". */
    fun setStatus(s: String) {
        // Normalised first so an unknown value equal to the current "all" is a no-op.
        val next = if (s == "active" || s == "inactive") s else "all"
        if (next == _state.value.status) return
        _state.update { it.copy(status = next) }
        reload(first = true)
    }

    /** Manual refresh — keeps the current rows until page 1 arrives. */
    fun refresh() = reload(first = false)

    /** Quietly reloads when the last fetch is at least three seconds old. */
    fun reloadIfStale() {
        // Example: last fetch at 10000 ms and now 12500 gives 2500, under 3000, so nothing
        // reloads.
        if (SystemClock.elapsedRealtime() - lastFetchAt < 3000L) return
        reload(first = false, quiet = true)
    }

    private fun reload(first: Boolean, debounce: Boolean = false, quiet: Boolean = false) {
        // Incrementing before cancelling means a load already past its suspension point, or a
        // loadMore holding the old token, can no longer write state.
        val gen = ++generation
        moreJob?.cancel()
        listJob?.cancel()
        // Running jobs are cancelled and the generation token makes any
        // result of an overtaken load be ignored.
        lastFetchAt = SystemClock.elapsedRealtime()
        _state.update {
            it.copy(
                loading = first, refreshing = !first && !quiet, loadingMore = false,
                rows = if (first) emptyList() else it.rows, error = null, moreError = false,
            )
        }
        listJob = viewModelScope.launch {
            if (debounce) delay(350L)
            // Read after the delay, so the query sent is the latest one typed; each keystroke
            // cancels the previous debounced job.
            val snap = _state.value
            val res = adminAttempt {
                app.api.platformBusinesses(
                    snap.query.trim().ifEmpty { null },
                    snap.status,
                    1,
                )
            }
            if (gen != generation) return@launch  // superseded — a newer filter/query won
            // Stamped again on completion, so the three-second staleness window counts from the
            // response, not the request.
            lastFetchAt = SystemClock.elapsedRealtime()
            val list = res.getOrNull(); val e = res.exceptionOrNull()
            _state.update {
                when {
                    // A successful load replaces page 1.
                    list != null -> it.copy(
                        loading = false, refreshing = false, rows = list.businesses,
                        page = 1, hasMore = list.hasMore, error = null,
                    )
                    // Soft revalidation error: keep the stale rows, drop just the spinner.
                    it.rows.isNotEmpty() -> it.copy(loading = false, refreshing = false, error = null)
                    else -> it.copy(
                        loading = false, refreshing = false,
                        error = e?.let {
                            adminMessage(
                                it,
                                "Could not load the businesses. Check your connection.",
                            )
                        },
                    )
                }
            }
        }
    }

    /**
     * Append the next page. Its active query and status are captured at launch,
     * protecting against filter-change races; results deduplicate by business id.
     */
    fun loadMore() {
        val s0 = _state.value
        // No page-1 result yet, or a load already running, means nothing to append.
        if (!s0.hasMore || s0.loadingMore || s0.loading || s0.page < 1) return
        val gen = generation
        val next = s0.page + 1
        // Set before launching so a second call returns at the guard above.
        _state.update { it.copy(loadingMore = true, moreError = false) }
        moreJob = viewModelScope.launch {
            val res = adminAttempt {
                app.api.platformBusinesses(
                    s0.query.trim().ifEmpty { null },
                    s0.status,
                    next,
                )
            }
            if (gen != generation) return@launch
            val list = res.getOrNull()
            _state.update { cur ->
                if (cur.page != s0.page) {
                    // A page-1 reload landed meanwhile, so this page no longer follows the rows shown.
                    cur.copy(loadingMore = false)
                } else if (list == null) {
                    // Rows and page stay as they were, so the next loadMore asks for the same page
                    // again.
                    cur.copy(loadingMore = false, moreError = true)
                } else {
                    // Dedup by business id, keeping the first occurrence.
                    val seen = HashSet<Long>()
                    // Example: rows with ids 1, 2, 3 plus a page with 3, 4 merge to 1, 2, 3, 4.
                    val merged = (cur.rows + list.businesses).filter { seen.add(it.id) }
                    cur.copy(
                        loadingMore = false, rows = merged,
                        page = next, hasMore = list.hasMore,
                    )
                }
            }
        }
    }
}
