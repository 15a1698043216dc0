package com.pelnotix.staff.ui.broadcast

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Loads the broadcast list and exposes it as [BroadcastListState]. */
class BroadcastViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(BroadcastListState())
    val state: StateFlow<BroadcastListState> = _state

    init {
        load(initial = true)
    }

    fun refresh() = load(initial = false)

    /** Re-fetches without touching the loading flags; skipped while a load is running. */
    fun reloadQuietly() {
        val s = _state.value
        // A running load will already replace the items and clear both flags, so starting a second
        // fetch would only overlap it.
        if (s.loading || s.refreshing) return
        viewModelScope.launch { fetch() }
    }

    /** The list comes whole ([BroadcastListState.hasMore] stays false), so "More" fetches it again. */
    fun loadMore() = reloadQuietly()

    private fun load(initial: Boolean) {
        _state.update {
            it.copy(
                loading = initial && it.items.isEmpty(),
                refreshing = !initial,
                error = null,
            )
        }
        viewModelScope.launch { fetch() }
    }

    private suspend fun fetch() {
        try {
            val items = app.api.broadcasts()
            _state.update { it.copy(loading = false, refreshing = false, items = items, error = null) }
        } catch (e: CancellationException) {
            // Rethrown so that viewModelScope cancellation is not caught by the generic handler
            // below and shown as a load error.
            throw e
        } catch (e: ApiException) {
            // An existing list stays visible; the error only shows when nothing is loaded.
            _state.update {
                it.copy(
                    loading = false,
                    refreshing = false,
                    error = if (it.items.isEmpty()) e.message else null,
                )
            }
        } catch (e: Exception) {
            // Non-API failures get a fixed message instead of the exception text.
            _state.update {
                it.copy(
                    loading = false,
                    refreshing = false,
                    error = if (it.items.isEmpty()) "Could not load broadcasts." else null,
                )
            }
        }
    }
}
