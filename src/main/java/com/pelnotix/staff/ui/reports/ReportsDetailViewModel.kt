/*
 * Loads one owner report and applies owner actions to it, publishing screen data through state and
 * one-off messages through toasts. load does nothing until start has set a positive id. Each
 * request runs in viewModelScope and captures the id that was current when it began. A result is
 * written to state only if that id still equals currentId, but its toast is sent either way.
 * Cancellation is rethrown, so clearing the scope is never reported as a failure.
 */
package com.pelnotix.staff.ui.reports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.Report
import com.pelnotix.staff.data.ownerReport
import com.pelnotix.staff.data.ownerUpdateStaff
import com.pelnotix.staff.data.updateReport
import com.pelnotix.staff.ui.reviews.reviewsErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ReportsDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws if the running Application is not App; app is used only for its api.
     */
    private val app = getApplication<Application>() as App

    private val _state = MutableStateFlow(ReportsDetailState())
    val state: StateFlow<ReportsDetailState> = _state

    /**
     * tryEmit never suspends. With no collector the message is simply lost, since there is no
     * replay; the extra buffer of four only covers collectors that fall behind.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /**
     * 0 means no report has been chosen. Running coroutines compare their captured id with this
     * value to drop stale results.
     */
    private var currentId = 0L

    /** Target a report id (resetting the state when it changes) and load it. */
    fun start(id: Long) {
        // Calling start(5) twice keeps report 5 on screen and only reloads it. A switch to
        // start(7) first clears state, so report 5 is never shown under id 7.
        if (id != currentId) {
            currentId = id
            _state.value = ReportsDetailState()
        }
        load()
    }

    fun load() {
        val id = currentId
        if (id <= 0) return
        // The spinner appears only when no report is shown yet. A refresh keeps the old content
        // visible and just clears the error.
        _state.update { it.copy(loading = it.report == null, error = null) }
        viewModelScope.launch {
            try {
                val d = app.api.ownerReport(id)
                // The user moved to another report while this request ran, so its data is
                // discarded.
                if (id != currentId) return@launch
                // Group reports: every message is shown with deleted = false.
                val msgs = if (d.report.isGroup) {
                    d.messages.map { it.copy(deleted = false) }
                } else {
                    d.messages
                }
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        report = d.report,
                        messages = if (d.hidden) emptyList() else msgs,
                        hidden = d.hidden,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (id != currentId) return@launch
                // With no report on screen the error goes into state; otherwise the content stays
                // and the same text is sent as a toast.
                val msg = reviewsErrorText(e, "Could not load this report.")
                _state.update { st ->
                    st.copy(loading = false, error = if (st.report == null) msg else null)
                }
                if (_state.value.report != null) _toasts.tryEmit(msg)
            }
        }
    }

    /** Fresh data keeps fields the server omitted; a group report stays a group report. */
    private fun merge(old: Report, fresh: Report): Report = fresh.copy(
        staff = fresh.staff ?: old.staff,
        customer = fresh.customer ?: old.customer,
        conversationId = fresh.conversationId ?: old.conversationId,
        messageId = fresh.messageId ?: old.messageId,
        kind = if (old.kind == "group" || fresh.kind == "group") "group" else fresh.kind,
        groupId = fresh.groupId ?: old.groupId,
        groupName = fresh.groupName ?: old.groupName,
        groupDeleted = fresh.groupDeleted || old.groupDeleted,
        groupMessageId = fresh.groupMessageId ?: old.groupMessageId,
    )

    fun setStatus(newStatus: String) {
        val report = _state.value.report ?: return
        // Ignores a repeat of the current status and any tap while a status save is running.
        if (report.status == newStatus || _state.value.savingStatus) return
        val id = report.id
        // Optimistic update: the screen shows newStatus at once. report still holds the previous
        // value, which is used for the rollback on failure and as the merge base on success.
        _state.update {
            it.copy(report = report.copy(status = newStatus), savingStatus = true)
        }
        viewModelScope.launch {
            try {
                val updated = app.api.updateReport(id, status = newStatus)
                if (id == currentId) {
                    // Fields the server omits fall back to the pre-change report through merge.
                    _state.update { it.copy(savingStatus = false, report = merge(report, updated)) }
                }
                _toasts.tryEmit("Status: ${Report.statusLabel(newStatus)}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (id == currentId) {
                    _state.update { it.copy(savingStatus = false, report = report) }
                }
                _toasts.tryEmit(reviewsErrorText(e, "Could not change the status."))
            }
        }
    }

    fun saveNote(text: String) {
        val report = _state.value.report ?: return
        if (_state.value.savingNote) return
        val id = report.id
        _state.update { it.copy(savingNote = true) }
        viewModelScope.launch {
            try {
                // The note is trimmed before sending and nothing changes on screen until the
                // server replies, so a failure only clears savingNote.
                val updated = app.api.updateReport(id, ownerNote = text.trim())
                if (id == currentId) {
                    _state.update { it.copy(savingNote = false, report = merge(report, updated)) }
                }
                _toasts.tryEmit("Note saved")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (id == currentId) {
                    _state.update { it.copy(savingNote = false) }
                }
                _toasts.tryEmit(reviewsErrorText(e, "Could not save the note."))
            }
        }
    }

    /**
     * acting is shared with setStaffDisabled, so while either call is running both are ignored.
     * This call needs no loaded report; it uses currentId only to drop stale results.
     */
    fun setCustomerBlocked(customerId: Long, blocked: Boolean) {
        if (_state.value.acting) return
        _state.update { it.copy(acting = true) }
        val id = currentId
        viewModelScope.launch {
            try {
                val updated = app.api.updateCustomer(customerId, blocked = blocked)
                if (id == currentId) {
                    // The server's blocked value is stored, not the requested one.
                    _state.update { it.copy(acting = false, customerBlocked = updated.blocked) }
                }
                _toasts.tryEmit(if (updated.blocked) "Customer blocked" else "Customer unblocked")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (id == currentId) {
                    _state.update { it.copy(acting = false) }
                }
                _toasts.tryEmit(reviewsErrorText(e, "Could not change the customer."))
            }
        }
    }

    fun setStaffDisabled(staffId: Long, disabled: Boolean) {
        if (_state.value.acting) return
        _state.update { it.copy(acting = true) }
        val id = currentId
        viewModelScope.launch {
            try {
                // disabled maps to isActive = false, and the reply's isActive is inverted back
                // into staffDisabled.
                val updated = app.api.ownerUpdateStaff(staffId, isActive = !disabled)
                if (id == currentId) {
                    _state.update { it.copy(acting = false, staffDisabled = !updated.isActive) }
                }
                _toasts.tryEmit(
                    if (updated.isActive) "Staff account enabled" else "Staff account disabled",
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (id == currentId) {
                    _state.update { it.copy(acting = false) }
                }
                _toasts.tryEmit(reviewsErrorText(e, "Could not change the staff account."))
            }
        }
    }
}
