/*
 * Holds the state of one label's detail screen: the label, a paged list of its customers, and the
 * flags for loading, refreshing, paging and dialog work. start picks the id and calls load, which
 * finds the label in the full groups list and then fetches page 1 of its members; loadMore appends
 * later pages. Each load bumps a generation counter, and coroutines drop their result once that
 * counter or the selected id has moved on. Membership changes, renaming and deletion go through
 * the api, put the returned label into state and report results as one-shot toast strings.
 */
package com.pelnotix.staff.ui.groups

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.CustomerRow
import com.pelnotix.staff.data.changeGroupCustomers
import com.pelnotix.staff.data.deleteGroup
import com.pelnotix.staff.data.groupCustomers
import com.pelnotix.staff.data.groups
import com.pelnotix.staff.data.updateGroup
import com.pelnotix.staff.ui.reviews.reviewsErrorText
import com.pelnotix.staff.ui.reviews.reviewsFieldError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads one customer label by its id from the groups list. An id that is no longer
 * in that list shows "This label does not exist any more." instead of another label.
 */
class LabelDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(LabelDetailState())
    val state: StateFlow<LabelDetailState> = _state

    /**
     * With no replay, a toast emitted while nothing collects is not kept; the buffer of 4 lets
     * tryEmit succeed while a slow collector falls behind.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /**
     * Incremented only by load; load and loadMore capture it before their request and drop the
     * result if it has changed by the time the request returns.
     */
    private var generation = 0
    /**
     * 0 means no label has been chosen, and load returns early for any id of 0 or less.
     */
    private var groupId = 0L

    fun start(id: Long) {
        // Starting again with the same id keeps the shown data during the reload; a new id resets
        // to a blank state so the previous label's members never appear under it.
        if (id != groupId) {
            groupId = id
            _state.value = LabelDetailState()
        }
        load(pull = false)
    }

    fun load(pull: Boolean = false) {
        val id = groupId
        if (id <= 0L) return
        val gen = ++generation
        _state.update {
            // The full-screen spinner shows only on a first load with no label shown, and a pull
            // shows the refresh indicator instead; for example, pull=false with a label already
            // shown sets neither flag. loadingMore is cleared because the bumped generation makes
            // any pending page drop its result.
            it.copy(loading = !pull && it.group == null, refreshing = pull, loadingMore = false, error = null)
        }
        viewModelScope.launch {
            try {
                // The label is found by scanning the whole groups list, so a missing id sets the
                // error instead of throwing.
                val group = app.api.groups().find { it.id == id }
                if (group == null) {
                    if (gen == generation) {
                        _state.update {
                            it.copy(loading = false, refreshing = false, error = "This label does not exist any more.")
                        }
                    }
                    return@launch
                }
                val (rows, more) = app.api.groupCustomers(id, 1)
                // Both the generation and the id are checked, so a newer load or a start with
                // another id between the two requests discards this result.
                if (gen != generation || id != groupId) return@launch
                _state.update {
                    it.copy(
                        loading = false, refreshing = false, group = group,
                        members = rows, hasMore = more, page = 1, error = null,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                val msg = reviewsErrorText(e, "Could not load this label.")
                // If a label is already on screen, the failure goes to a toast and the content
                // stays; otherwise it becomes the full-screen error.
                val hadShown = _state.value.group != null
                _state.update { it.copy(loading = false, refreshing = false, error = if (hadShown) null else msg) }
                if (hadShown) _toasts.tryEmit(msg)
            }
        }
    }

    fun loadMore() {
        val s = _state.value
        // Only one page request runs at a time, and none starts during a full load or a refresh.
        if (!s.hasMore || s.loadingMore || s.loading || s.refreshing) return
        val id = groupId
        val gen = generation
        // For example, with page 2 shown this requests page 3; page only advances on success, so
        // after a failure the next call asks for the same page again.
        val next = s.page + 1
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val (rows, more) = app.api.groupCustomers(id, next)
                if (gen != generation || id != groupId) return@launch
                _state.update { cur ->
                    // Guard appended pages against overlap with what is already shown.
                    val seen = cur.members.map { it.customer.id }.toSet()
                    cur.copy(
                        loadingMore = false,
                        members = cur.members + rows.filter { it.customer.id !in seen },
                        hasMore = more, page = next,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                // A failed extra page only stops the spinner.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    fun clearDialogError() { _state.update { it.copy(dialogError = null) } }

    /** Removes one customer right away and restores the previous list if the request fails. */
    fun removeMember(row: CustomerRow) {
        val id = groupId
        val customerId = row.customer.id
        // Snapshot taken before the optimistic removal so that a failed request can put back the
        // earlier members and label.
        val previous = _state.value
        _state.update {
            it.copy(
                members = it.members.filterNot { m -> m.customer.id == customerId },
                group = it.group?.let { g -> g.copy(customersCount = (g.customersCount - 1).coerceAtLeast(0)) },
            )
        }
        viewModelScope.launch {
            try {
                val group = app.api.changeGroupCustomers(id, remove = listOf(customerId))
                _state.update { it.copy(group = group) }
                _toasts.tryEmit("Label removed")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(members = previous.members, group = previous.group) }
                _toasts.tryEmit(reviewsErrorText(e, "Could not remove the customer."))
            }
        }
    }

    fun addMembers(ids: List<Long>, onDone: () -> Unit) {
        // busy is shared by addMembers, rename and deleteGroup, so only one of them runs at a
        // time; an empty id list does nothing.
        if (ids.isEmpty() || _state.value.busy) return
        val id = groupId
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                val group = app.api.changeGroupCustomers(id, add = ids)
                _state.update { it.copy(busy = false, group = group) }
                // For example, 3 ids gives "3 customers added".
                _toasts.tryEmit(if (ids.size == 1) "1 customer added" else "${ids.size} customers added")
                // onDone runs once the label and its count are updated, before the member list is
                // re-read.
                onDone()
                // Re-read the first page of members.
                reloadMembers(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false) }
                _toasts.tryEmit(reviewsErrorText(e, "Could not add the customers."))
            }
        }
    }

    /**
     * Replaces the members and resets paging to page 1 only if the same label is still selected.
     */
    private suspend fun reloadMembers(id: Long) {
        try {
            val (rows, more) = app.api.groupCustomers(id, 1)
            if (id == groupId) _state.update { it.copy(members = rows, hasMore = more, page = 1) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed reload keeps the current list.
        }
    }

    fun rename(name: String, color: String, onDone: () -> Unit) {
        if (_state.value.busy) return
        val id = groupId
        // Clears the previous dialog error so a retry starts without the old message.
        _state.update { it.copy(busy = true, dialogError = null) }
        viewModelScope.launch {
            try {
                val group = app.api.updateGroup(id, name, color)
                _state.update { it.copy(busy = false, group = group) }
                _toasts.tryEmit("Label saved")
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        busy = false,
                        dialogError = reviewsFieldError(e, "name", "Could not save the label."),
                    )
                }
            }
        }
    }

    /**
     * On success state.deleted becomes true and busy is reset; on failure only busy is reset and a
     * toast explains why.
     */
    fun deleteGroup() {
        if (_state.value.busy) return
        val id = groupId
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                app.api.deleteGroup(id)
                // Mark the label deleted and clear the busy flag.
                _state.update { it.copy(busy = false, deleted = true) }
                _toasts.tryEmit("Label deleted")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false) }
                _toasts.tryEmit(reviewsErrorText(e, "Could not delete the label."))
            }
        }
    }
}
