package com.pelnotix.staff.ui.reviews

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.myReviews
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
 * Staff Reviews (the staff's OWN review report).
 *
 * One paged `myReviews` call powers BOTH the KPI row (`summary`) and the
 * review list.
 *
 * A [SharedFlow] carries one-shot error toasts so a retry-that-still-fails
 * doesn't swallow the message.
 *
 * `generation` is a generation token: a refresh/live reload bumps it so a
 * fetch that started before a state change can't write over the newer state.
 *
 * Realtime: this screen re-fetches on a debounced `review.updated` event.
 */
class ReviewsMineViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(ReviewsMineState())
    val state: StateFlow<ReviewsMineState> = _state

    /**
     * The buffer lets tryEmit succeed without suspending while a collector is busy; past four
     * pending messages, extras are dropped.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    private var generation = 0
    private var liveJob: Job? = null

    init {
        load(first = true)
        // Coalesce a server review push into ONE quiet re-fetch.
        viewModelScope.launch {
            app.realtime.events.collect { ev ->
                if (ev.type == "review.updated") scheduleQuietReload()
            }
        }
    }

    /** Bump the generation (so any in-flight fetch can't clobber this state)
     *  and clear the loading spinner if a newer fetch supersedes the
     *  loadMore() that set it. The held page/hasMore are left as-is and
     *  overwritten by the newer fetch. */
    private fun bump(): Int {
        generation += 1
        _state.update { it.copy(loadingMore = false) }
        return generation
    }

    /** Coalesce a realtime push into ONE quiet re-fetch. */
    private fun scheduleQuietReload() {
        // Each event cancels the pending reload, so pushes 300 ms apart yield one fetch, 1 s after
        // the last.
        liveJob?.cancel()
        liveJob = viewModelScope.launch {
            delay(1_000)
            // Bump only after the delay, so a fetch already in flight is superseded only once this
            // reload actually starts.
            val gen = bump()
            fetchFirst(gen)
        }
    }

    fun refresh() = load(first = false)

    fun load(first: Boolean) {
        val gen = bump()
        // The full-screen spinner shows only on a first load with nothing held; a refresh uses the
        // refreshing flag instead.
        _state.update {
            it.copy(
                loading = first && it.reviews.isEmpty() && it.summary.count == 0,
                refreshing = !first,
                error = null,
            )
        }
        viewModelScope.launch { fetchFirst(gen) }
    }

    private suspend fun fetchFirst(gen: Int) {
        try {
            val page = app.api.myReviews(1)
            if (gen != generation) return
            _state.update {
                it.copy(
                    loading = false,
                    refreshing = false,
                    summary = page.summary,
                    reviews = page.reviews,
                    hasMore = page.hasMore,
                    page = 1,
                    error = null,
                    moreError = null,
                )
            }
        } catch (ce: CancellationException) {
            // Rethrow cancellation so a cancelled reload ends instead of being reported as a load
            // error.
            throw ce
        } catch (e: Exception) {
            if (gen != generation) return
            val msg = reviewsErrorText(e, "Could not load your reviews.")
            // With nothing on screen the message replaces the list; otherwise the list stays and
            // the message becomes a toast.
            val emptyNow = _state.value.reviews.isEmpty()
            _state.update { it.copy(loading = false, refreshing = false, error = if (emptyNow) msg else null) }
            if (!emptyNow) _toasts.tryEmit(msg)
        }
    }

    /** Infinite scroll. Apply the merge INSIDE the CAS spin (fresh prev) and
     *  gate on the SAME generation; never mutate hasMore/page on failure. */
    fun loadMore() {
        val s = _state.value
        // One page request at a time, and none during a first load or refresh.
        if (!s.hasMore || s.loadingMore || s.loading || s.refreshing) return
        // Captured without bumping, so any refresh or reload started meanwhile changes generation
        // and this page is dropped.
        val gen = generation
        val nextPage = s.page + 1
        _state.update { it.copy(loadingMore = true, moreError = null) }
        viewModelScope.launch {
            try {
                val page = app.api.myReviews(nextPage)
                if (gen != generation) return@launch
                _state.update { prev ->
                    // A page-1 reload landed meanwhile, so this page no longer follows the rows shown.
                    if (prev.page != s.page) return@update prev.copy(loadingMore = false)
                    val knownIds = prev.reviews.map { it.id }.toSet()
                    // Skip reviews already held, so a row that shifted onto the next page is not
                    // listed twice.
                    val fresh = page.reviews.filter { it.id !in knownIds }
                    prev.copy(
                        loadingMore = false,
                        reviews = prev.reviews + fresh,
                        hasMore = page.hasMore,
                        page = nextPage,
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                if (gen != generation) return@launch
                // Leave the loaded list intact; stop the spinner and show the footer's retry.
                _state.update { it.copy(loadingMore = false, moreError = reviewsErrorText(e, "Could not load more reviews.")) }
            }
        }
    }
}
