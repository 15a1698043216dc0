/*
 * Holds the paged, searchable customer list and carries out the edits made on its rows. Each
 * page-1 fetch (from `load`, from `refresh`, or from a debounced search) takes a new generation
 * number. A result is applied only if no newer fetch has started since. `loadMore` pages only from
 * rows whose generation and query are still current. The label, note, block and report edits share
 * one `saving` flag, so only one runs at a time. Each edit patches the matching row in place
 * instead of reloading. Messages for the UI go out through `toasts`.
 */
package com.pelnotix.staff.ui.customers

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.Customer
import com.pelnotix.staff.data.groups
import com.pelnotix.staff.data.reportConversation
import com.pelnotix.staff.data.setCustomerGroups
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CustomersViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(CustomersState())
    val state: StateFlow<CustomersState> = _state

    /**
     * `tryEmit` never suspends. With no collector the message is simply lost, since there is no
     * replay. With a collector whose 4-slot buffer is full, `tryEmit` returns false and the
     * message is also dropped.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /** The search box text, kept apart from [CustomersState]; each change reloads the list
     *  after a short debounce. */
    var query by mutableStateOf("")
        private set

    private var searchJob: Job? = null
    /**
     * Bumped by every `load` and `refresh`. A coroutine compares its captured value with this
     * field to tell whether its result is stale.
     */
    private var generation = 0
    /** The generation whose page-1 result the shown rows and page number come from. */
    private var shownGeneration = 0
    /** The query the shown rows were loaded for. */
    private var shownQuery = ""

    /**
     * Runs with an empty query and no rows, so the first state shows the skeleton.
     */
    init { load() }

    fun onQueryChange(q: String) {
        query = q
        // Cancelling the pending job means only the last change within 300 ms reaches `load`.
        // Typing "a" and then "ab" quickly cancels the "a" job during its delay.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)
            load()
        }
    }

    fun clearQuery() {
        query = ""
        searchJob?.cancel()
        // Clearing reloads at once, with no debounce.
        load()
    }

    fun load() {
        val gen = ++generation
        val q = query
        // A new search over rows already on screen keeps them visible instead of showing the
        // skeleton. A page still in flight is discarded later by the generation check.
        _state.update { it.copy(
            loading = it.items.isEmpty(),
            loadingMore = false,
            error = null,
        ) }
        viewModelScope.launch { fetchFirst(gen, q) }
    }

    /** Re-fetch from page 1 for the current query, keeping the loaded rows on screen. */
    fun refresh() {
        // Only one refresh runs at a time. `loading` stays untouched, so the rows remain shown.
        if (_state.value.refreshing) return
        val gen = ++generation
        val q = query
        _state.update { it.copy(loadingMore = false, error = null, refreshing = true) }
        viewModelScope.launch {
            fetchFirst(gen, q)
        }
    }

    private suspend fun fetchFirst(gen: Int, q: String) {
        try {
            val (items, hasMore) = app.api.customers(1, q)
            // Stale-result example: `load` runs as gen 3, then again as gen 4. If gen 3 answers
            // last, `generation` is 4 and its rows are ignored.
            if (gen != generation) return
            shownGeneration = gen
            shownQuery = q
            _state.update { it.copy(
                loading = false, items = items, hasMore = hasMore, page = 1, error = null,
                refreshing = false,
            ) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (gen == generation) {
                // A failed reload of the same query still marks the shown rows as current, so
                // paging keeps working on them. After a failure for a different query, `loadMore`
                // stays blocked, because the rows belong to the old query.
                if (q == shownQuery) shownGeneration = gen
                customersFailed(e.message ?: "Could not load customers.")
            }
        } catch (e: Exception) {
            if (gen == generation) {
                if (q == shownQuery) shownGeneration = gen
                customersFailed("Could not load customers. Check your connection.")
            }
        }
    }

    private fun customersFailed(msg: String) {
        val hadRows = _state.value.items.isNotEmpty()
        // The inline error appears only when there are no rows. Otherwise the rows stay and the
        // message goes out as a toast.
        _state.update { it.copy(loading = false, error = if (hadRows) null else msg, refreshing = false) }
        if (hadRows) _toasts.tryEmit(msg)
    }

    fun loadMore() {
        val s = _state.value
        if (!s.hasMore || s.loadingMore || s.loading) return
        val gen = generation
        // The shown rows belong to an older load whose newer page 1 has not arrived yet. A failed
        // reload of the same query keeps its rows, so paging goes on from them.
        if (gen != shownGeneration) return
        // Uses the query the rows were loaded with, not the search box text. While a debounce is
        // pending, `generation` has not moved yet, but `query` may already differ from the rows.
        val q = shownQuery
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                // Taken from the snapshot `s`. For example, with page 2 shown this requests page
                // 3.
                val next = s.page + 1
                val (items, hasMore) = app.api.customers(next, q)
                if (gen != generation) return@launch
                _state.update {
                    // If page 3 returns ids 7 and 9 while 7 is already listed, only 9 is appended
                    // and `page` still becomes 3.
                    val seen = it.items.map { row -> row.customer.id }.toSet()
                    it.copy(
                        loadingMore = false,
                        items = it.items + items.filter { row -> row.customer.id !in seen },
                        hasMore = hasMore,
                        page = next,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                // Fails quietly. `hasMore` stays true, so the load-more item can trigger another
                // try.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    /** Fetches the labels once. */
    fun loadLabels() {
        // `labelsLoaded` is set only on success, so a failed fetch is retried on the next call.
        // Two calls made before the first finishes both fetch.
        if (_state.value.labelsLoaded) return
        viewModelScope.launch {
            try {
                val g = app.api.groups()
                _state.update { it.copy(labels = g, labelsLoaded = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are ignored; the labels stay unloaded.
            }
        }
    }

    /** Swap a customer that already sits in the list; with [keepGroups], an update without
     *  groups keeps the row's current groups. */
    private fun replaceCustomer(updated: Customer, keepGroups: Boolean) {
        // Only rows already in the list change. An id that is not listed leaves the state as it
        // was.
        _state.update { s ->
            s.copy(items = s.items.map { row ->
                if (row.customer.id != updated.id) row
                else row.copy(
                    customer = if (keepGroups && updated.groups.isEmpty())
                        updated.copy(groups = row.customer.groups) else updated,
                )
            })
        }
    }

    fun saveLabels(customerId: Long, labelIds: List<Long>) {
        // The same check guards every edit. A second edit started while one is pending is dropped
        // without a message.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                val updated = app.api.setCustomerGroups(customerId, labelIds)
                // The label response is taken as it stands, so an empty `groups` list means all
                // labels were removed.
                replaceCustomer(updated, keepGroups = false)
                _state.update { it.copy(saving = false) }
                _toasts.tryEmit("Labels saved")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(saving = false) }
                _toasts.tryEmit(customersErrorText(e, "Could not save the labels."))
            }
        }
    }

    fun saveNote(customerId: Long, note: String) {
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                val updated = app.api.updateCustomer(customerId, note = note.trim())
                // An empty `groups` from a note update is treated as absent, so the row keeps its
                // labels.
                replaceCustomer(updated, keepGroups = true)
                _state.update { it.copy(saving = false) }
                _toasts.tryEmit("Note saved")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(saving = false) }
                _toasts.tryEmit(customersErrorText(e, "Could not save the note."))
            }
        }
    }

    fun setBlocked(customerId: Long, blocked: Boolean) {
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                val updated = app.api.updateCustomer(customerId, blocked = blocked)
                replaceCustomer(updated, keepGroups = true)
                _state.update { it.copy(saving = false) }
                // The toast follows the `blocked` value the server returned, not the requested
                // one.
                _toasts.tryEmit(if (updated.blocked) "Customer blocked" else "Customer unblocked")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(saving = false) }
                _toasts.tryEmit(customersErrorText(e, "Could not change the customer."))
            }
        }
    }

    /** Report a conversation to the owner — optionally blocking the customer in the same step.
     *  `onDone` runs once the request has gone through. */
    fun report(
        conversationId: Long,
        customerId: Long,
        reason: String,
        details: String?,
        block: Boolean,
        onDone: () -> Unit,
    ) {
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                app.api.reportConversation(conversationId, reason, details, block)
                // The report call returns nothing used here, so the row is marked blocked locally.
                if (block) {
                    _state.update { s ->
                        s.copy(items = s.items.map { row ->
                            if (row.customer.id == customerId)
                                row.copy(customer = row.customer.copy(blocked = true))
                            else row
                        })
                    }
                }
                _state.update { it.copy(saving = false) }
                _toasts.tryEmit(if (block) "Reported and blocked" else "Report sent to the owner")
                // Called only on success, after `saving` has been cleared. On failure the caller's
                // dialog gets no signal apart from the toast.
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(saving = false) }
                _toasts.tryEmit(customersErrorText(e, "Could not send the report."))
            }
        }
    }
}

/** Mensagem de uma `ApiException`, ou `fallback` quando não há detalhe. */
fun customersErrorText(e: Exception, fallback: String): String {
    // Only an `ApiException` with a non-blank message is shown as it is. Any other exception, even
    // one with a message, yields `fallback`.
    if (e is ApiException) {
        val message = e.message
        if (!message.isNullOrBlank()) return message
    }
    return fallback
}
