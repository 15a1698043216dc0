package com.pelnotix.staff.ui.owner

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.AccountInfo
import com.pelnotix.staff.data.User
import com.pelnotix.staff.data.ownerGroupChats
import com.pelnotix.staff.data.ownerStats
import com.pelnotix.staff.data.ownerSubscriptionSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerHomeViewModel(application: Application) : AndroidViewModel(application) {
    val app = getApplication<Application>() as App
    private val _state = MutableStateFlow(OwnerHomeState(groupsEnabled = app.store.settings.groupsEnabled))
    val state: StateFlow<OwnerHomeState> = _state
    val user: StateFlow<User?> = app.store.userFlow
    val account: StateFlow<AccountInfo?> = app.store.accountFlow

    /** Dashboard title: the account's business name, falling back to the saved settings name. */
    fun businessName(): String? {
        // A blank account name counts as missing.
        val owned = app.store.account?.business?.name?.takeIf { it.isNotBlank() }
        return owned ?: app.store.settings.businessName
    }

    private var liveJob: Job? = null
    private var lastFetchAt = 0L

    /** Id of the last announcement the user dismissed. */
    fun dismissedAnnouncementId(): Long = app.store.dismissedAnnouncementId

    fun dismissAnnouncement(id: Long) { app.store.dismissedAnnouncementId = id }

    init {
        load(first = true)
        // Live data: when the back office changes something (report filed,
        // review submitted, message received), the dashboard counts are stale.
        // Refetch quietly — debounced so a message storm doesn't hammer the API.
        viewModelScope.launch {
            app.realtime.events.collect { event ->
                when (event.type) {
                    "report.created", "report.updated", "review.updated",
                    "message.created", "conversation.updated", "messages.read",
                    "staff.request_handled", "subscription.request_handled" -> {
                        scheduleQuietReload()
                    }
                }
            }
        }
    }

    fun refresh() = load(first = false)

    /** Quiet background refresh for when the screen returns to the top.
     * Throttled so it doesn't hammer the API. */
    fun reloadIfStale() {
        // Uses the monotonic clock, so wall-clock changes can't skip or force a reload. A return
        // within 20 s of the last fetch start or finish does nothing.
        if (SystemClock.elapsedRealtime() - lastFetchAt < 20_000) return
        scheduleQuietReload()
    }

    private fun scheduleQuietReload() {
        // Debounce: a pending reload is cancelled before a new one starts, so a burst of events
        // arriving less than 1200 ms apart ends in a single fetch, 1.2 s after the last event.
        liveJob?.cancel()
        liveJob = viewModelScope.launch { delay(1200); fetch() }
    }

    private fun load(first: Boolean) {
        lastFetchAt = SystemClock.elapsedRealtime()
        _state.update {
            // A manual refresh shows the refreshing spinner; any previous error is cleared.
            it.copy(loading = first && it.stats == null, refreshing = !first,
                error = null)
        }
        viewModelScope.launch { fetch() }
    }

    private suspend fun fetch() {
        // Waits for all four calls before touching state, so the screen updates once, not
        // piecemeal.
        coroutineScope {
            // The group-chat call fetches one page of active groups for the counts and preview.
            val statsJob = async { ownerAttempt { app.api.ownerStats() } }
            val announcementsJob = async { ownerAttempt { app.api.announcements(3) } }
            val groupsJob = async { ownerAttempt { app.api.ownerGroupChats(status = "active", page = 1) } }
            val subJob = async { ownerAttempt { app.api.ownerSubscriptionSettings() } }
            val statsResult = statsJob.await()
            val announcementsResult = announcementsJob.await()
            val groupsResult = groupsJob.await()
            val subResult = subJob.await()

            // Stamped again on completion, so a slow fetch still counts as fresh for the next 20
            // s.
            lastFetchAt = SystemClock.elapsedRealtime()

            _state.update { current ->
                val groups = groupsResult.getOrNull()
                val sub = subResult.getOrNull()
                current.copy(
                    loading = false,
                    refreshing = false,
                    stats = statsResult.getOrNull() ?: current.stats,
                    announcements = announcementsResult.getOrNull() ?: current.announcements,
                    // Only a stats failure while no stats are shown yet produces an error.
                    error = statsResult.exceptionOrNull()?.takeIf { current.stats == null }?.let {
                        ownerMessage(it, "Could not load. Check your connection.")
                    },
                    groupsEnabled = app.store.settings.groupsEnabled,
                    groupsActive = groups?.activeCount ?: current.groupsActive,
                    groupsDeleted = groups?.deletedCount ?: current.groupsDeleted,
                    groupsReported = groups?.groups?.count { it.reportsOpen > 0 } ?: current.groupsReported,
                    groupsPreview = groups?.groups?.take(3) ?: current.groupsPreview,
                    subEnabled = subResult.getOrNull()?.first?.enabled ?: current.subEnabled,
                    subCounts = if (sub != null) sub.second else current.subCounts,
                )
            }
        }
    }
}
