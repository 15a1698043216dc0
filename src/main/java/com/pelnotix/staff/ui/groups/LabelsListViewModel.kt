/*
 * Holds one StateFlow of LabelsListState that every operation changes through update, plus a
 * buffered SharedFlow of toast texts. load, create, edit and delete each launch their network call
 * in viewModelScope. create and edit share the saving flag, so only one dialog submit runs at a
 * time. They call onDone only on success and put failures into dialogError. Exceptions become user
 * text through reviewsErrorText or reviewsFieldError, while CancellationException is rethrown so
 * coroutine cancellation still propagates.
 */
package com.pelnotix.staff.ui.groups

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.createGroup
import com.pelnotix.staff.data.deleteGroup
import com.pelnotix.staff.data.groups
import com.pelnotix.staff.data.updateGroup
import com.pelnotix.staff.ui.reviews.reviewsErrorText
import com.pelnotix.staff.ui.reviews.reviewsFieldError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the labels (customer-group) list: loads the list, and creates / renames / deletes labels
 * from the manage dialog. Loads are guarded with a generation counter so a superseded load can't
 * overwrite newer state.
 */
class LabelsListViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as App

    private val _state = MutableStateFlow(LabelsListState())
    val state: StateFlow<LabelsListState> = _state

    /** One-shot messages (e.g. op failures) for the screen to surface as toasts. */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * With no replay, a message emitted while no collector is subscribed is not delivered; tryEmit
     * never suspends and returns false once the four extra slots are full.
     */
    val toasts: SharedFlow<String> = _toasts

    /** Bumped on every load so a slower, superseded load can't stomp newer state. */
    private var generation = 0

    fun load(pull: Boolean) {
        // The value captured here is compared after the await. Only the latest call's result or
        // error reaches state.
        val gen = ++generation
        // The full-screen loading flag is set only for a non-pull load with an empty list. For
        // example, pull=false with 3 labels shown leaves loading and refreshing both false.
        _state.update {
            it.copy(
                loading = !pull && it.groups.isEmpty(),
                refreshing = pull,
                error = null,
            )
        }
        viewModelScope.launch {
            try {
                val groups = app.api.groups()
                if (gen != generation) return@launch
                _state.update { it.copy(loading = false, refreshing = false, groups = groups, error = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                val msg = reviewsErrorText(e, "Could not load your labels.")
                // If labels are already on screen, they stay and the failure becomes a toast; with
                // an empty list, it becomes the screen error instead.
                val hadContent = _state.value.groups.isNotEmpty()
                _state.update {
                    it.copy(loading = false, refreshing = false, error = if (hadContent) null else msg)
                }
                if (hadContent) _toasts.tryEmit(msg)
            }
        }
    }

    /** Clears the in-dialog error. */
    fun clearDialogError() {
        _state.update { it.copy(dialogError = null) }
    }

    fun create(name: String, color: String, onDone: () -> Unit) {
        // A submit while another is in flight returns at once, and onDone is not called.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true, dialogError = null) }
        viewModelScope.launch {
            try {
                val created = app.api.createGroup(name, color)
                // Any entry with the same id is removed before appending, so the list never holds
                // that id twice; the new label goes at the end.
                _state.update {
                    it.copy(
                        groups = it.groups.filterNot { g -> g.id == created.id } + created,
                        error = null,
                        saving = false,
                    )
                }
                _toasts.tryEmit("Label created")
                // Called after the state update, so the list already shows the new label when the
                // dialog reacts.
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // onDone is skipped here, so the dialog stays open with its error.
                _state.update { it.copy(saving = false, dialogError = reviewsFieldError(e, "name", "Could not create the label.")) }
            }
        }
    }

    fun edit(id: Long, name: String, color: String, onDone: () -> Unit) {
        if (_state.value.saving) return
        _state.update { it.copy(saving = true, dialogError = null) }
        viewModelScope.launch {
            try {
                val updated = app.api.updateGroup(id, name, color)
                _state.update {
                    // Replaces the label in place, keeping order; if the id is no longer listed,
                    // the list is unchanged.
                    it.copy(saving = false, groups = it.groups.map { g -> if (g.id == updated.id) updated else g })
                }
                _toasts.tryEmit("Label saved")
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(saving = false, dialogError = reviewsFieldError(e, "name", "Could not save the label.")) }
            }
        }
    }

    /** Optimistic delete with revert-on-failure. */
    fun delete(id: Long) {
        // On failure only the removed label is put back, at its former position.
        val snapshot = _state.value.groups
        // This is -1 when the id is not in the list; then a failure restores nothing and only
        // shows the toast.
        val index = snapshot.indexOfFirst { it.id == id }
        _state.update { s -> s.copy(groups = s.groups.filterNot { it.id == id }) }
        viewModelScope.launch {
            try {
                app.api.deleteGroup(id)
                _toasts.tryEmit("Label deleted")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (index >= 0) {
                    _state.update { s ->
                        s.copy(groups = s.groups.filterNot { it.id == id }.let { l -> l.take(index) + snapshot[index] + l.drop(index) })
                    }
                }
                _toasts.tryEmit(reviewsErrorText(e, "Could not delete the label."))
            }
        }
    }
}
