package com.pelnotix.staff.ui.home

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.User
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state
    val user: StateFlow<User?> = app.store.userFlow

    /**
     * tryEmit never suspends. With a collector, up to four toasts can queue and extras are
     * dropped. With no collector, the toast is lost.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /** SystemClock.elapsedRealtime() of the last fetch — drives the resume gate. */
    private var lastFetchAt = 0L

    init {
        load(first = true)
        // Stay current while the dashboard is open: any conversation/message
        // event means a refetch has something new to show.
        viewModelScope.launch {
            app.realtime.events.collect { e ->
                if (e.type == "message.created" ||
                    e.type == "conversation.updated" ||
                    e.type == "messages.read"
                ) {
                    scheduleQuietReload()
                }
            }
        }
    }

    fun refresh() = load(first = false)

    /** Refetch on screen resume, but never more than once per [STABLE_MS]. */
    fun reloadIfStale() {
        // init already stamps lastFetchAt, so a resume within 20 s of opening does nothing.
        if (SystemClock.elapsedRealtime() - lastFetchAt < STABLE_MS) return
        scheduleQuietReload()
    }

    private var liveJob: Job? = null

    /** Burst-proof live refresh: wait out a burst of events
     * (trailing debounce), then re-fetch everything once, quietly. */
    private fun scheduleQuietReload() {
        // Each new event cancels the pending reload and restarts the 1200 ms wait. A reload
        // already fetching is cancelled too and its results are dropped. Events at 0, 500 and 1000
        // ms give one fetch at about 2200 ms.
        liveJob?.cancel()
        liveJob = viewModelScope.launch {
            delay(1200)
            fetch()
        }
    }

    private fun load(first: Boolean) {
        lastFetchAt = SystemClock.elapsedRealtime()
        _state.update {
            it.copy(
                loading = first && it.stats == null,
                refreshing = !first,
                error = null
            )
        }
        viewModelScope.launch { fetch() }
    }

    /**
     * Independent fetches in parallel so a single failing endpoint can't take
     * the whole dashboard down — each section degrades on its own and the last
     * good values survive a background-refresh failure.
     */
    private suspend fun <T> attempt(block: suspend () -> T): Result<T> =
        try { Result.success(block()) } catch (e: CancellationException) {
            throw e          // never swallow scope cancellation
        } catch (e: Exception) { Result.failure(e) }

    private suspend fun fetch() {
        coroutineScope {
            val stats = async { attempt { app.api.stats() } }
            val news = async { attempt { app.api.announcements(limit = 3) } }
            val waiting = async {
                // First page of the waiting queue, at most five rows.
                attempt {
                    app.api.conversations(1, "waiting")
                        .first
                        .take(5)
                }
            }

            val st = stats.await()
            val an = news.await()
            val wt = waiting.await()
            // Stamped again on completion so that quiet reloads also count toward the resume gate.
            lastFetchAt = SystemClock.elapsedRealtime()
            // Stats, announcements and waiting each keep their previous value when their own call
            // fails. The error text appears only when stats failed and no stats were ever loaded,
            // so a failed background refresh never replaces a working dashboard with an error.
            _state.update { prev ->
                prev.copy(
                    loading = false,
                    refreshing = false,
                    stats = st.getOrNull() ?: prev.stats,
                    announcements = an.getOrDefault(prev.announcements),
                    waiting = wt.getOrDefault(prev.waiting),
                    error = st.exceptionOrNull()?.takeIf { prev.stats == null }?.let {
                        if (it is ApiException) it.message else "Could not load. Check your connection."
                    },
                )
            }
        }
    }

    fun setOnline(online: Boolean) {
        // Ignores toggles while a request is in flight. The requested value shows right away and
        // is cleared to null once the call ends, whether it succeeded or failed.
        if (_state.value.settingOnline) return
        _state.update { it.copy(settingOnline = true, onlineOverride = online) }
        viewModelScope.launch {
            try {
                app.api.setOnline(online)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _toasts.tryEmit("Could not change your status.")
            } finally {
                _state.update { it.copy(settingOnline = false, onlineOverride = null) }
            }
        }
    }

    private companion object {
        const val STABLE_MS = 20_000L
    }
}
