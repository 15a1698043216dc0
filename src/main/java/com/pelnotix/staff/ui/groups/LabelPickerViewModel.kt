/*
 * Keeps a multi-select list of customers in a StateFlow. It loads page 1 for the current query and
 * appends later pages on demand. Typing starts a load after a 300 ms pause. Each load bumps a
 * generation counter, so replies from loads that have been superseded are dropped. Paging waits
 * for the latest load to settle, and the selected ids survive reloads until start() is called.
 */
package com.pelnotix.staff.ui.groups

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.ui.reviews.reviewsErrorText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Multi-select picker over the customers, with debounced search + paging. */
class LabelPickerViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(LabelPickerState())
    val state: StateFlow<LabelPickerState> = _state

    var query by mutableStateOf(""); private set

    private var searchJob: Job? = null
    /**
     * Incremented by every load(). A reply whose captured value no longer matches it belongs to an
     * older load and is ignored.
     */
    private var generation = 0
    /** Generation whose first page is currently shown; paging waits until it matches. */
    private var loadedGeneration = 0
    /** The query the shown results were loaded for. */
    private var loadedQuery = ""

    fun start() {
        searchJob?.cancel()
        query = ""
        // Resets everything, including the selection.
        _state.value = LabelPickerState()
        load()
    }

    fun onQueryChange(q: String) {
        query = q
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the pending job, so only the last query typed within 300 ms
            // is loaded.
            delay(300)
            load()
        }
    }

    fun clearQuery() {
        searchJob?.cancel()
        query = ""
        load()
    }

    fun load() {
        val gen = ++generation
        val q = query
        // The full spinner shows only when the list is empty, so a reload keeps the old items
        // visible. Clearing loadingMore is safe because any paging reply still in flight will fail
        // the generation check.
        _state.update { it.copy(loading = it.items.isEmpty(), loadingMore = false, error = null) }
        viewModelScope.launch {
            try {
                val (list, hasMore) = app.api.customers(1, q)
                // Example: load A gets gen 3, then typing starts load B with gen 4. If A's reply
                // arrives last, 3 != 4 and it is dropped.
                if (gen != generation) return@launch
                loadedGeneration = gen
                loadedQuery = q
                _state.update { it.copy(loading = false, items = list, hasMore = hasMore, page = 1, error = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                // A failed reload of the same query keeps its results, so paging goes on from them.
                if (q == loadedQuery) loadedGeneration = gen
                _state.update { it.copy(loading = false, error = reviewsErrorText(e, "Could not load your customers.")) }
            }
        }
    }

    fun loadMore() {
        val cur = _state.value
        if (!cur.hasMore || cur.loadingMore || cur.loading || loadedGeneration != generation) return
        val gen = generation
        // Pages follow the query of the shown results, not text typed since then.
        val q = loadedQuery
        val next = cur.page + 1
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val (list, hasMore) = app.api.customers(next, q)
                if (gen != generation) return@launch
                _state.update { st ->
                    val seen = st.items.map { it.customer.id }.toSet()
                    st.copy(loadingMore = false, items = st.items + list.filter { it.customer.id !in seen }, hasMore = hasMore, page = next)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                // hasMore stays unchanged, so a later loadMore() can retry the same page.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    fun toggle(customerId: Long) {
        _state.update { st ->
            st.copy(selected = if (customerId in st.selected) st.selected - customerId else st.selected + customerId)
        }
    }
}
