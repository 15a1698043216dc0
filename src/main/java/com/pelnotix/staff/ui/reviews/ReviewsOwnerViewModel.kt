package com.pelnotix.staff.ui.reviews

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.Review
import com.pelnotix.staff.data.ownerReviews
import com.pelnotix.staff.data.ownerStaff
import com.pelnotix.staff.data.setReviewHidden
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
 * Reviews for the owner: loads are scoped by the staff pick, filtered by
 * stars and visibility, paged, and hiding flips in place. Live
 * `review.updated` events trigger a quiet re-fetch (debounced).
 */
class ReviewsOwnerViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(ReviewsOwnerState())
    val state: StateFlow<ReviewsOwnerState> = _state
    /**
     * tryEmit never suspends; when the buffer of four is full, a toast is dropped.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /** Bumped on every reload; late responses from a stale generation are ignored. */
    private var generation = 0

    // Current query axes, re-applied to load-more pages and live re-fetches.
    private var curStaff: Long? = null
    private var curFilter = "all"
    private var liveJob: Job? = null

    init {
        loadStaff()
        // Reload quietly when any review changes.
        viewModelScope.launch {
            app.realtime.events.collect { event ->
                if (event.type == "review.updated") scheduleQuietReload()
            }
        }
    }

    /** Begin a fresh load generation and clear loadingMore:
     * late responses land in a dead generation. */
    private fun bump(): Int {
        generation++
        _state.update { it.copy(loadingMore = false) }
        return generation
    }

    private fun loadStaff() {
        viewModelScope.launch {
            try {
                val rows = app.api.ownerStaff()
                _state.update { it.copy(staff = rows) }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the catch below doesn't swallow it.
                throw ce
            } catch (_: Exception) {
                // Non-fatal: the staff list stays as it was.
            }
        }
    }

    private suspend fun fetchPage(staffId: Long?, filter: String, page: Int) =
        app.api.ownerReviews(
            staffId = staffId,
            rating = filter.toIntOrNull(),
            hidden = if (filter == "hidden") "1" else "0",
            page = page,
        )

    /** Debounced background re-fetch without a spinner. */
    private fun scheduleQuietReload() {
        // Cancelling the pending job debounces: a burst of events within one second ends in a
        // single re-fetch.
        liveJob?.cancel()
        liveJob = viewModelScope.launch {
            delay(1_000)
            // Bumping here makes an in-flight load-more stale and clears its loadingMore flag.
            val gen = bump()
            fetchFirst(gen)
        }
    }

    /** Full load for the current scope + filter (initial or pick/filter change). */
    fun load(staffId: Long?, filter: String) {
        curStaff = staffId
        curFilter = filter
        val gen = bump()
        _state.update {
            it.copy(
                loading = true, refreshing = false, reviews = emptyList(),
                hasMore = false, page = 1, error = null,
            )
        }
        viewModelScope.launch { fetchFirst(gen) }
    }

    /** Pull-to-refresh: keep what's on screen, reload page 1. */
    fun refresh() {
        val gen = bump()
        _state.update { it.copy(refreshing = true, error = null) }
        viewModelScope.launch { fetchFirst(gen) }
    }

    private suspend fun fetchFirst(gen: Int) {
        try {
            val p = fetchPage(curStaff, curFilter, 1)
            // A load started after this one has bumped the generation, so this result belongs to
            // an older query and is dropped.
            if (gen != generation) return // superseded by a newer load
            _state.update {
                it.copy(
                    loading = false, refreshing = false,
                    summary = p.summary, reviews = p.reviews,
                    hasMore = p.hasMore, page = 1, error = null,
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            if (gen != generation) return
            val msg = reviewsErrorText(e, "Could not load the reviews.")
            // With rows already on screen, the error goes to a toast and the list stays, instead
            // of being replaced by the error view.
            val hadData = _state.value.reviews.isNotEmpty()
            _state.update {
                it.copy(loading = false, refreshing = false, error = if (hadData) null else msg)
            }
            if (hadData) _toasts.tryEmit(msg)
        }
    }

    /** Append the next page as the staff scroll to the bottom. */
    fun loadMore() {
        val s = _state.value
        // Paging waits while a full load or refresh is running, since page 1 will replace the
        // list.
        if (!s.hasMore || s.loadingMore || s.loading || s.refreshing) return
        // Capture the generation and query axes now, so the appended page matches the list it was
        // requested for; any reload in between bumps the generation and this page is discarded.
        val gen = generation
        val staffId = curStaff
        val filter = curFilter
        val next = s.page + 1
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val p = fetchPage(staffId, filter, next)
                if (gen != generation) return@launch
                _state.update { cur ->
                    // A page-1 reload landed meanwhile, so this page no longer follows the rows shown.
                    if (cur.page != s.page) return@update cur.copy(loadingMore = false)
                    // Dedupe by id: realtime/refresh can shift row boundaries.
                    val have = cur.reviews.mapTo(HashSet()) { it.id }
                    // If page 2 repeats ids already loaded, for example after rows shifted, only
                    // the new ids are appended.
                    val fresh = p.reviews.filter { it.id !in have }
                    cur.copy(
                        loadingMore = false,
                        reviews = cur.reviews + fresh,
                        hasMore = p.hasMore,
                        page = next,
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                if (gen != generation) return@launch
                // Leave the page cursor untouched: scrolling again retries.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    /**
     * Hide or unhide a review. Optimistic: flip the row (and guard against
     * double taps while the toggle is in flight), roll back and toast on failure.
     */
    fun setHidden(review: Review, hidden: Boolean) {
        val id = review.id
        // A toggle already in flight for this id ignores further taps until it settles.
        if (id in _state.value.busyIds) return
        // The rollback value comes from the review passed in, not from the current state.
        val before = review.hidden
        _state.update { cur ->
            cur.copy(
                reviews = cur.reviews.map { if (it.id == id) it.copy(hidden = hidden) else it },
                busyIds = cur.busyIds + id,
            )
        }
        viewModelScope.launch {
            try {
                val updated = app.api.setReviewHidden(id, hidden)
                _state.update { cur ->
                    cur.copy(
                        reviews = cur.reviews.map {
                            // The server's value wins, even if it differs from the requested one.
                            if (it.id == id) it.copy(hidden = updated.hidden) else it
                        },
                        busyIds = cur.busyIds - id,
                    )
                }
                _toasts.tryEmit(if (updated.hidden) "Review hidden" else "Review is visible again")
                // Hiding changes the summary, so re-pull it.
                refreshSummary()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _state.update { cur ->
                    cur.copy(
                        reviews = cur.reviews.map {
                            if (it.id == id) it.copy(hidden = before) else it
                        },
                        busyIds = cur.busyIds - id,
                    )
                }
                _toasts.tryEmit(reviewsErrorText(e, "Could not change the review."))
            }
        }
    }

    /** Re-pull just page 1 to update the summary after a hide. */
    private suspend fun refreshSummary() {
        // A summary fetched for a query that has since been replaced is not written.
        val gen = generation
        try {
            val p = fetchPage(curStaff, curFilter, 1)
            if (gen == generation) _state.update { it.copy(summary = p.summary) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            // Purely cosmetic: the summary can catch up on the next load.
        }
    }
}
