package com.pelnotix.staff.ui.main

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ownerStats
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Shell-level owner-only data shown app-wide — currently the open-reports count. Refreshes on
 * realtime report events (after a short delay) and throttles foreground refresh to 15s.
 * Never throws; a failed fetch just keeps the last value.
 */
class ShellViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _reportsOpen = MutableStateFlow(0)
    val reportsOpen: StateFlow<Int> = _reportsOpen

    private var lastAt = 0L
    private var job: Job? = null

    init {
        viewModelScope.launch {
            app.realtime.events.collect { ev ->
                if (ev.type == "report.created" || ev.type == "report.updated") {
                    // The delay runs inside collect, so events arriving meanwhile are handled one
                    // after another.
                    delay(800)
                    refresh()
                }
            }
        }
    }

    /** Re-read the count; a running fetch is cancelled and restarted. Non-owners get 0. */
    fun refresh() {
        if (app.store.user?.isOwner != true) {
            _reportsOpen.value = 0
            return
        }
        // Cancelling the older fetch keeps a slower, older response from overwriting the result of
        // this newer one.
        job?.cancel()
        // The timestamp is set when the fetch starts, so a failed fetch still holds off
        // refreshIfStale for 15s.
        lastAt = SystemClock.elapsedRealtime()
        job = viewModelScope.launch {
            try {
                _reportsOpen.value = app.api.ownerStats().reportsOpen
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling from here or from clear() really
                // stops the fetch.
                throw e
            } catch (e: Exception) {
                /* non-critical */
            }
        }
    }

    fun refreshIfStale() {
        // elapsedRealtime is monotonic, so changes to the wall clock don't affect the 15s window.
        if (SystemClock.elapsedRealtime() - lastAt < 15_000) return
        refresh()
    }

    fun clear() {
        job?.cancel()
        // lastAt is left as is, so refreshIfStale may skip for up to 15s after this.
        _reportsOpen.value = 0
    }
}
