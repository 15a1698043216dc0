/*
 * Fetches the platform overview and first businesses page concurrently and publishes merged
 * results through one state flow; each load cancels the previous one, and failed fetches keep
 * earlier data.
 */
package com.pelnotix.staff.ui.admin

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.platformBusinesses
import com.pelnotix.staff.data.platformOverview
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminOverviewViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(AdminOverviewState())
    val state: StateFlow<AdminOverviewState> = _state

    private var job: Job? = null
    private var lastFetchAt = 0L

    init {
        load(first = true)
    }

    fun refresh() = load(first = false)

    /** Reloads quietly when the last fetch is older than 15 seconds. */
    fun reloadIfStale() {
        // E.g. last fetch at 100000 ms and now 110000 ms gives 10000, under 15000, so nothing
        // reloads.
        if (SystemClock.elapsedRealtime() - lastFetchAt < 15_000) return
        load(first = false, quiet = true)
    }

    /**
     * Loading shows only on the first load with no overview yet; quiet loads set no refreshing
     * flag.
     */
    private fun load(first: Boolean, quiet: Boolean = false) {
        lastFetchAt = SystemClock.elapsedRealtime()
        _state.update {
            it.copy(
                loading = first && it.overview == null,
                refreshing = !first && !quiet,
                error = null,
            )
        }
        // Cancelling keeps an older, slower response from overwriting newer state.
        job?.cancel()
        job = viewModelScope.launch {
            // Both requests start before either is awaited, so they run concurrently.
            val overview = async { adminAttempt { app.api.platformOverview() } }
            val latest = async { adminAttempt { app.api.platformBusinesses(null, "all", 1) } }
            val overviewResult = overview.await()
            val latestResult = latest.await()
            // Restamping on completion makes staleness count from when data arrived.
            lastFetchAt = SystemClock.elapsedRealtime()
            val failure = overviewResult.exceptionOrNull()
            val page = latestResult.getOrNull()
            // latestError is set only when the page failed and no businesses were shown before;
            // the error text likewise appears only while no overview exists.
            _state.update {
                it.copy(
                    loading = false,
                    refreshing = false,
                    overview = overviewResult.getOrNull() ?: it.overview,
                    latest = page?.businesses?.take(5) ?: it.latest,
                    latestError = page == null && it.latest.isEmpty(),
                    error = if (failure != null && it.overview == null) {
                        adminMessage(failure, "Could not load the overview. Check your connection.")
                    } else null,
                )
            }
        }
    }
}
