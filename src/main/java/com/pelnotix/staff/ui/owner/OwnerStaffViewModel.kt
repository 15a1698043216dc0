/*
 * Holds the owner's staff screen state in a StateFlow, filled by fetching the staff roster and
 * pending applicants together. The initial load, manual refresh, staleness checks and realtime
 * events all end in fetch, which merges both results into the current state. Quiet reloads go
 * through one cancellable job and change no loading flags. lastFetchAt is stamped when a load
 * starts and again when a fetch finishes.
 */
package com.pelnotix.staff.ui.owner

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.AccountInfo
import com.pelnotix.staff.data.ownerStaff
import com.pelnotix.staff.data.staffApplicants
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Staff approval queue plus the active staff roster; one load fetches both in parallel. */
class OwnerStaffViewModel(application: Application) : AndroidViewModel(application) {
    val app = getApplication<Application>() as App

    private val _state = MutableStateFlow(OwnerStaffState())
    val state: StateFlow<OwnerStaffState> = _state
    /** Account info (subscription plan). */
    val account: StateFlow<AccountInfo?> = app.store.accountFlow

    /**
     * Elapsed-realtime milliseconds of the last load start or fetch end; 0 until the first load.
     */
    private var lastFetchAt = 0L
    /**
     * Holds at most one pending quiet reload.
     */
    private var liveJob: Job? = null

    init {
        load(initial = true)
        viewModelScope.launch {
            app.realtime.events.collect { ev ->
                // Realtime events that can change the roster or the join queue trigger a quiet reload.
                when (ev.type) {
                    "report.created", "review.updated",
                    "conversation.updated", "staff.join_request",
                    "staff.request_handled", "subscription.request",
                    "subscription.request_handled" -> scheduleQuietReload()
                }
            }
        }
    }

    fun refresh() = load(initial = false)

    fun reloadIfStale() {
        val since = SystemClock.elapsedRealtime() - lastFetchAt
        // Example: a fetch finishing at 10_000 and a call at 12_000 give since = 2_000, so nothing
        // reloads.
        if (since < 3_000) return
        scheduleQuietReload()
    }

    private fun scheduleQuietReload() {
        // Cancelling first debounces a burst of events: only the last one, after 1.5 s of quiet,
        // fetches.
        liveJob?.cancel()
        liveJob = viewModelScope.launch {
            delay(1_500)
            fetch()
        }
    }

    private fun load(initial: Boolean) {
        lastFetchAt = SystemClock.elapsedRealtime()
        _state.update {
            // The full-screen loading flag is only set on the first load with no rows; refresh
            // sets refreshing instead.
            it.copy(loading = initial && it.rows.isEmpty(), refreshing = !initial, error = null)
        }
        viewModelScope.launch { fetch() }
    }

    private suspend fun fetch() {
        // Both requests run concurrently, and state changes only after both have returned.
        val (rowsR, joinR) = coroutineScope {
            val rows = async { ownerAttempt { app.api.ownerStaff() } }
            val join = async { ownerAttempt { app.api.staffApplicants("pending") } }
            rows.await() to join.await()
        }
        // Restamping here makes reloadIfStale's 3 s window count from completion.
        lastFetchAt = SystemClock.elapsedRealtime()
        // If the applicants call fails, the previous applicants and applicantsPending values are
        // kept.
        val join = joinR.getOrNull()
        _state.update { cur ->
            cur.copy(
                loading = false,
                refreshing = false,
                rows = rowsR.getOrElse { cur.rows },
                // Only surface an error when there is nothing cached to show.
                error = rowsR.exceptionOrNull()?.takeIf { cur.rows.isEmpty() }?.let {
                    ownerMessage(it, "Could not load staff. Check your connection.")
                },
                applicants = join?.first ?: cur.applicants,
                applicantsPending = join?.second ?: cur.applicantsPending,
            )
        }
    }
}
