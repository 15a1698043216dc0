/*
 * Holds the quick-reply list for the screen in one StateFlow and sends one-off messages through a
 * small toast SharedFlow. Loading and refreshing both run fetch, which replaces the list on
 * success; on failure it shows an inline error while the list is empty and a toast otherwise. add
 * and edit share the adding flag, so only one save runs at a time. edit stores the new text as a
 * new reply and then deletes the old one. delete removes the item at once and puts it back at its
 * old index if the server call fails.
 */
package com.pelnotix.staff.ui.quickreplies

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.QuickReply
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuickRepliesViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(QuickRepliesState())
    val state: StateFlow<QuickRepliesState> = _state
    /**
     * The extra buffer lets non-suspending tryEmit calls queue up to four messages for a slow
     * collector.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    init { load() }

    fun load() {
        // The full-screen loading flag is set only when nothing is shown yet, so a reload keeps
        // the existing list visible.
        _state.update { it.copy(loading = it.items.isEmpty(), loadError = null) }
        viewModelScope.launch { fetch() }
    }

    fun refresh() {
        // Stops overlapping refresh requests; load has no such guard.
        if (_state.value.refreshing) return
        _state.update { it.copy(refreshing = true, loadError = null) }
        viewModelScope.launch { fetch() }
    }

    private suspend fun fetch() {
        try {
            val items = app.api.quickReplies()
            _state.update { it.copy(loading = false, refreshing = false, loadError = null, items = items) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // With an empty list, the error goes to loadError for an inline error state. With
            // items, loadError stays null and the next line shows a toast instead, reading items
            // after this update, which leaves them unchanged.
            _state.update { it.copy(loading = false, refreshing = false, loadError = if (it.items.isEmpty()) e.message else null) }
            if (_state.value.items.isNotEmpty()) _toasts.tryEmit(e.message ?: "Could not refresh.")
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, refreshing = false, loadError = if (it.items.isEmpty()) "Could not load your quick replies." else null) }
            if (_state.value.items.isNotEmpty()) _toasts.tryEmit("Could not refresh. Check your connection.")
        }
    }

    fun clearDialogError() = _state.update { it.copy(saveError = null) }

    fun add(text: String, onDone: () -> Unit) {
        if (_state.value.adding) return
        _state.update { it.copy(adding = true, saveError = null) }
        viewModelScope.launch {
            try {
                val q = app.api.addQuickReply(text)
                // Any entry with the same id is dropped before appending, so the returned reply
                // never appears twice and lands at the end.
                _state.update { s -> s.copy(adding = false, items = s.items.filter { it.id != q.id } + q) }
                _toasts.tryEmit("Quick reply added")
                // onDone runs only on success, so on failure the dialog stays open to show
                // saveError.
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                _state.update { it.copy(adding = false, saveError = e.message ?: "Could not save it.") }
            } catch (e: Exception) {
                _state.update { it.copy(adding = false, saveError = "Could not save it. Check your connection.") }
            }
        }
    }

    fun edit(old: QuickReply, text: String, onDone: () -> Unit) {
        if (_state.value.adding) return
        // Surrounding whitespace is ignored: "Hi " against "Hi" closes the dialog without a
        // request.
        if (text.trim() == old.text.trim()) return onDone() // unchanged: just close
        _state.update { it.copy(adding = true, saveError = null) }
        viewModelScope.launch {
            val q = try {
                // The edit is saved as a brand-new reply; the old id is deleted only after this
                // succeeds.
                app.api.addQuickReply(text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                _state.update { it.copy(adding = false, saveError = e.message ?: "Could not save it.") }
                null
            } catch (e: Exception) {
                _state.update { it.copy(adding = false, saveError = "Could not save it. Check your connection.") }
                null
            } ?: return@launch
            // Swap old → new in the list, then delete the old one on the server.
            _state.update { s ->
                s.copy(adding = false, items = s.items.filter { it.id != q.id }.map { if (it.id == old.id) q else it })
            }
            // The dialog closes once the new reply exists, before the delete's outcome is known.
            onDone()
            try {
                app.api.deleteQuickReply(old.id)
                _toasts.tryEmit("Quick reply saved")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Old one couldn't be removed: put it back in the list.
                _state.update { s -> s.copy(items = s.items.filter { it.id != old.id } + old) }
                _toasts.tryEmit("Saved as a new reply. The old one could not be removed.")
            }
        }
    }

    fun delete(id: Long) {
        // On failure only the removed item is put back, at its former position.
        val before = _state.value.items
        // The index comes from the snapshot taken before removal. It is -1 if the id isn't listed,
        // and then nothing is restored.
        val index = before.indexOfFirst { it.id == id }
        _state.update { s -> s.copy(items = s.items.filter { it.id != id }) }
        viewModelScope.launch {
            try {
                app.api.deleteQuickReply(id)
                _toasts.tryEmit("Quick reply deleted")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (index >= 0) {
                    // The item is reinserted into the current items. For example, deleting b from
                    // [a,b,c] gives l=[a,c], which becomes [a]+b+[c]. If the list has shrunk, take
                    // and drop clamp, so the item ends up at the end.
                    _state.update { s ->
                        s.copy(items = s.items.filter { it.id != id }.let { l -> l.take(index) + before[index] + l.drop(index) })
                    } // restore the removed item
                }
                _toasts.tryEmit("Could not delete it. Try again.")
            }
        }
    }
}
