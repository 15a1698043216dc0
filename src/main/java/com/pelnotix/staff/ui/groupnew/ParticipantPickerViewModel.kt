package com.pelnotix.staff.ui.groupnew

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.staffDirectory
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * People picker: search customers + staff and build a chip-set up to a cap.
 *
 * Search requests are sequence-numbered so a slow response can't overwrite a
 * newer search, and the two lists load/fail independently.
 */
class ParticipantPickerViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()

    // Cap: the group's member limit minus one, but at least 1.
    private val _state = MutableStateFlow(
        ParticipantPickerState(limit = (app.store.settings.maxGroupMembers - 1).coerceAtLeast(1))
    )
    val state: StateFlow<ParticipantPickerState> = _state

    /** Transient one-shot messages. */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    private var seq = 0
    private var searchJob: Job? = null
    private var customersJob: Job? = null
    private var staffJob: Job? = null

    init { reload() }

    /** Sets the keys that can't be selected and the selection cap. */
    fun configure(excluded: Set<String>, limit: Int) {
        _state.update {
            it.copy(
                excluded = excluded,
                limit = limit.coerceAtLeast(0),
                // Drop any selection that's now in the excluded set.
                selected = it.selected.filter { p -> p.key !in excluded },
            )
        }
    }

    fun setTab(tab: String) {
        if (tab != "customers" && tab != "staff") return
        _state.update { it.copy(tab = tab) }
    }

    fun setQuery(q: String) {
        _state.update { it.copy(query = q) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Debounce: each keystroke cancels the pending job, so only a query left unchanged for
            // 350 ms triggers a reload.
            delay(350)
            reload()
        }
    }

    /** Reload both lists for the current query. */
    fun retry() = reload()

    private fun reload() {
        // Each reload takes a new number; a response applies only if `seq` still equals it, so an
        // older, slower request can't overwrite a newer result.
        val mySeq = ++seq
        // A blank or whitespace-only query becomes null, meaning no filter.
        val q = _state.value.query.trim().ifEmpty { null }

        customersJob?.cancel()
        staffJob?.cancel()
        // Resetting `customersLoadingMore` lets pagination start again for the new query.
        _state.update {
            it.copy(
                customersLoading = true, customersLoadingMore = false, customersError = null,
                staffLoading = true, staffError = null,
            )
        }

        customersJob = viewModelScope.launch {
            try {
                val (rows, more) = app.api.customers(1, q)
                if (mySeq != seq) return@launch // a newer search superseded this one
                // Duplicate keys in one page collapse to their first occurrence.
                _state.update {
                    it.copy(
                        customers = rows.map { c -> participantFromCustomer(c) }.distinctBy { p -> p.key },
                        customersPage = 1,
                        customersMore = more,
                        customersLoading = false,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation from a newer reload stops the coroutine instead of
                // showing up as a load error.
                throw e
            } catch (e: Exception) {
                if (mySeq == seq)
                    _state.update { it.copy(customersLoading = false, customersError = participantError(e, "Could not load your customers.")) }
            }
        }

        staffJob = viewModelScope.launch {
            try {
                val list = app.api.staffDirectory(q)
                if (mySeq != seq) return@launch
                _state.update {
                    it.copy(staff = list.map { s -> participantFromStaff(s) }.distinctBy { p -> p.key }, staffLoading = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (mySeq == seq)
                    _state.update { it.copy(staffLoading = false, staffError = participantError(e, "Could not load the staff list.")) }
            }
        }
    }

    /** Customers pagination (the only paginated endpoint here). */
    fun loadMoreCustomers() {
        val s = _state.value
        // No load-more while the first page or another extra page is still loading, so pages can't
        // arrive out of order or twice.
        if (!s.customersMore || s.customersLoading || s.customersLoadingMore) return
        // Takes the current number without bumping it; if a reload starts before this page
        // returns, the page is thrown away; the reload has already cleared the spinner flag.
        val mySeq = seq
        val nextPage = s.customersPage + 1
        val q = s.query.trim().ifEmpty { null }
        _state.update { it.copy(customersLoadingMore = true) }
        viewModelScope.launch {
            try {
                val (rows, more) = app.api.customers(nextPage, q)
                if (mySeq != seq) return@launch
                _state.update { cur ->
                    val seen = cur.customers.map { it.key }.toHashSet()
                    val merged = cur.customers + rows.map { participantFromCustomer(it) }
                        .filter { it.key !in seen }.distinctBy { it.key }
                    cur.copy(customers = merged, customersPage = nextPage, customersMore = more, customersLoadingMore = false)
                }
            } catch (e: CancellationException) {
                // Clears the flag before rethrowing so the spinner can't stay on after
                // cancellation.
                _state.update { it.copy(customersLoadingMore = false) }
                throw e
            } catch (e: Exception) {
                // Failures set no error; `customersMore` stays true, so a later call retries the
                // same page. A stale page leaves the flag to the reload that replaced it.
                if (mySeq == seq) _state.update { it.copy(customersLoadingMore = false) }
            }
        }
    }

    /** Toggle selection; enforces the cap with a transient notice. */
    fun toggle(p: Participant) {
        val s = _state.value
        if (p.key in s.excluded) return            // excluded keys are not selectable
        if (s.isSelected(p)) {
            _state.update { it.copy(selected = it.selected.filter { x -> x.key != p.key }) }
            return
        }
        // With a limit of 0, nothing can be added.
        if (s.selected.size >= s.limit) {
            // Never suspends; the notice is dropped if no one is collecting or four are already
            // buffered.
            _toasts.tryEmit(if (s.limit <= 0) "This group is full." else "You can add up to ${s.limit} people.")
            return
        }
        _state.update { it.copy(selected = it.selected + p) }
    }

    fun remove(key: String) {
        _state.update { it.copy(selected = it.selected.filter { p -> p.key != key }) }
    }

    fun clearSelection() = _state.update { it.copy(selected = emptyList()) }
}
