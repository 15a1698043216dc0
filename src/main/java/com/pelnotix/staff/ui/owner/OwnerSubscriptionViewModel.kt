/*
 * Holds one state flow for the owner's staff-chat subscription screen and changes it only through
 * copy-and-update steps. Loading runs the settings, staff and pending-count requests side by side
 * and merges whatever succeeds into the state. Realtime events rerun a lighter refetch that leaves
 * the saved settings and the draft alone. Saving first validates the draft, then sends a full
 * settings object and replaces the saved settings with the server's reply. The per-staff sheet
 * pages through a ledger and sends extend or end actions, and each reply updates both the sheet
 * row and the roster row.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.Api
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.data.subscriptionRequests
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.AccountInfo
import com.pelnotix.staff.data.staffSubscription
import com.pelnotix.staff.data.changeStaffSubscription
import com.pelnotix.staff.data.ownerStaff
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The pending-request badge needs only the page-1 count, not the whole log. */
internal suspend fun Api.subscriptionRequestsPendingCount(): Int =
    subscriptionRequests("pending", 1).pendingCount

/**
 * Turns saved settings into the draft's text fields, giving a blank currency "PKR". The amount
 * goes through ownerV3AmountInput, so 1500.0 becomes "1500" and 12.5 becomes "12.50".
 */
internal fun ownerSubDraftOf(s: SubscriptionSettings) = OwnerSubscriptionDraft(
    enabled = s.enabled,
    amount = ownerV3AmountInput(s.amount),
    currency = s.currency.ifBlank { "PKR" },
    periodDays = s.periodDays.toString(),
    instructions = s.instructions,
    graceDays = s.graceDays.toString(),
    reminderDays = s.reminderDays.toString(),
)

/**
 * Rebuilds the draft from the saved settings and compares the two field by field after trimming
 * the draft. Currency is compared without case, so "pkr" against "PKR" is not a change. The amount
 * is compared as text, so "1500.00" against a base of "1500" counts as a change.
 */
internal fun ownerSubDirty(d: OwnerSubscriptionDraft, s: SubscriptionSettings): Boolean {
    val base = ownerSubDraftOf(s)
    return d.enabled != base.enabled ||
        d.amount.trim() != base.amount ||
        !d.currency.trim().equals(base.currency, true) ||
        d.periodDays.trim() != base.periodDays ||
        d.instructions.trim() != base.instructions.trim() ||
        d.graceDays.trim() != base.graceDays ||
        d.reminderDays.trim() != base.reminderDays
}

/**
 * Drops the owner's own row and keeps only rows whose approvalStatus is exactly "approved".
 */
internal fun ownerSubStaffOnly(rows: List<StaffRow>) =
    rows.filterNot { it.user.isOwner }.filter { it.approvalStatus == "approved" }

/**
 * State + behaviour for the owner's staff-subscription screen.
 *
 * [OwnerSubscriptionState.saved] reflects the last settings the server
 * confirmed, [OwnerSubscriptionState.counts] its matching counts;
 * [OwnerSubscriptionState.draft] is the editable copy kept separate from the
 * saved settings so Discard can revert and Save can tell what changed.
 * [OwnerSubscriptionState.sheet] is set while the per-staff history sheet is
 * open, loaded independently so opening one doesn't reset the draft or the
 * counts behind it.
 */
class OwnerSubscriptionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the latest refetch started by a realtime event, so the next event can cancel it before
     * starting another.
     */
    internal var quietJob: Job? = null
    internal val app = getApplication<App>()

    internal val _state = MutableStateFlow(OwnerSubscriptionState())
    val state: StateFlow<OwnerSubscriptionState> = _state
    val account: StateFlow<AccountInfo?> = app.store.accountFlow
    /**
     * tryEmit never suspends. Up to four unread toasts wait in the buffer, and once it is full,
     * later toasts are dropped.
     */
    internal val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    init {
        load()
        viewModelScope.launch {
            // Refetch staff and counts on realtime events, replacing any refetch still running.
            app.realtime.events.collect {
                // Cancelling first keeps a burst of events from stacking up overlapping refetches.
                quietJob?.cancel()
                quietJob = viewModelScope.launch { fetchStaffAndCounts() }
            }
        }
    }

    /** Loads everything; shows the loading state only while no settings have loaded yet. */
    fun load() {
        // The spinner shows only before any settings have arrived. Later reloads keep the loaded
        // screen in place and clear the old error.
        _state.update { it.copy(loading = it.saved == null, error = null) }
        viewModelScope.launch { fetchAll() }
    }

    /** Re-fetch everything without reopening the loading state. */
    fun refresh() {
        // Leaves loading untouched. fetchAll resets refreshing to false whether or not its calls
        // succeed.
        _state.update { it.copy(refreshing = true) }
        viewModelScope.launch { fetchAll() }
    }

    private suspend fun fetchAll() {
        // Each call is wrapped in runCatching inside its own async, so one failed request does not
        // cancel the other two. All three are awaited before the state changes.
        coroutineScope {
            val settingsDeferred = async { runCatching { settingsCall(this@OwnerSubscriptionViewModel) } }
            val staffDeferred = async { runCatching { app.api.ownerStaff() } }
            val pendingDeferred = async { runCatching { app.api.subscriptionRequestsPendingCount() } }
            val settings = settingsDeferred.await()
            val staffList = staffDeferred.await()
            val pending = pendingDeferred.await()

            val fetched = settings.getOrNull()
            val configError = settings.exceptionOrNull()
            // Each part keeps its previous value when its request failed, so a partial failure
            // never blanks data that is already on screen.
            _state.update { current ->
                val wasDirty = current.draft != null && current.saved != null && ownerSubDirty(current.draft, current.saved)
                current.copy(
                    loading = false,
                    refreshing = false,
                    error = if (configError != null && current.saved == null) {
                        // A settings error shows only while nothing has ever loaded. After that,
                        // failed reloads leave the old settings in place without an error.
                        // staffError follows the same rule for an empty roster.
                        ownerV3Message(configError, "Could not load the subscription settings. Check your connection.")
                    } else null,
                    saved = fetched?.first ?: current.saved,
                    counts = fetched?.second ?: current.counts,
                    // Never clobber unsaved edits with a refetch
                    draft = if (fetched != null && !wasDirty) ownerSubDraftOf(fetched.first) else current.draft,
                    staffError = if (staffList.isFailure && current.staff.isEmpty()) "Could not load your staff." else null,
                    staff = staffList.getOrNull()?.let { ownerSubStaffOnly(it) } ?: current.staff,
                    pendingRequests = pending.getOrNull() ?: current.pendingRequests,
                )
            }
        }
    }

    /**
     * Runs the same three requests as fetchAll but writes back only counts, staff and
     * pendingRequests. It never touches saved, draft or the error fields, so a refetch can't
     * overwrite edits, and failures are silent.
     */
    internal suspend fun fetchStaffAndCounts() = coroutineScope {
        val settingsDeferred = async { runCatching { settingsCall(this@OwnerSubscriptionViewModel) } }
        val staffDeferred = async { runCatching { app.api.ownerStaff() } }
        val pendingDeferred = async { runCatching { app.api.subscriptionRequestsPendingCount() } }
        val settings = settingsDeferred.await()
        val staffList = staffDeferred.await()
        val pending = pendingDeferred.await()
        _state.update { current ->
            current.copy(
                counts = settings.getOrNull()?.second ?: current.counts,
                staff = staffList.getOrNull()?.let { ownerSubStaffOnly(it) } ?: current.staff,
                pendingRequests = pending.getOrNull() ?: current.pendingRequests,
            )
        }
    }

    // --- draft editing ------------------------------------------------

    fun edit(change: (OwnerSubscriptionDraft) -> OwnerSubscriptionDraft) {
        // Does nothing until settings have loaded. Any edit also clears the field errors shown
        // from the last check.
        val draft = _state.value.draft ?: return
        _state.update { it.copy(draft = change(draft), fieldErrors = emptyMap()) }
    }

    /** True only while there are edits not yet saved. */
    fun hasChanges(): Boolean {
        val s = _state.value
        // Returns false while either the draft or the saved settings is missing.
        val draft = s.draft ?: return false
        val saved = s.saved ?: return false
        return ownerSubDirty(draft, saved)
    }

    /** True when the draft turns the subscription on. */
    fun turnsOn(): Boolean {
        val s = _state.value
        val draft = s.draft ?: return false
        // Comparing with false makes an unknown saved state (null) count as not turning on.
        return draft.enabled && s.saved?.enabled == false
    }

    /**
     * Mirrors turnsOn: true only when saved settings are known to be on and the draft is off.
     */
    fun turnsOff(): Boolean {
        val s = _state.value
        val draft = s.draft ?: return false
        return !draft.enabled && s.saved?.enabled == true
    }

    /** Throw away every edit and put the draft straight back to the last confirmed settings. */
    fun discard() {
        // Does nothing before settings load. Rebuilding from saved also drops the field errors.
        val saved = _state.value.saved ?: return
        _state.update { it.copy(draft = ownerSubDraftOf(saved), fieldErrors = emptyMap()) }
    }

    /**
     * Error keys use the server's field names, such as "period_days", the same keys
     * ownerV3FieldErrors returns. Commas are removed before parsing, so "1,500" reads as 1500.0.
     */
    fun validate(): Map<String, String> {
        val d = _state.value.draft ?: return emptyMap()
        val fields = hashMapOf<String, String>()
        val amount = d.amount.trim().replace(",", "").toDoubleOrNull()
        // When the subscription is on, an amount and payment instructions are required. When it is
        // off, a blank amount passes, but any amount that is entered must still parse and fall
        // within range.
        if (d.enabled) {
            if (amount == null) {
                fields["amount"] = "Enter the amount staff pay."
            } else if (amount < 0.01 || amount > 10_000_000) {
                fields["amount"] = "Use an amount from 0.01 to 10,000,000."
            }
            if (d.instructions.trim().isEmpty()) {
                fields["instructions"] = "Tell staff how to pay (for example your JazzCash number)."
            }
        } else if (d.amount.isNotBlank() && (amount == null || amount < 0.01 || amount > 10_000_000)) {
            fields["amount"] = "Use an amount from 0.01 to 10,000,000."
        }
        // Only three ASCII letters pass, so "PK" and "PKR1" are both rejected.
        if (d.currency.trim().length != 3 || !d.currency.trim().all { it in 'a'..'z' || it in 'A'..'Z' }) {
            fields["currency"] = "Use a 3-letter code like PKR."
        }
        val period = d.periodDays.trim().toIntOrNull()
        if (period == null || period !in 7..365) fields["period_days"] = "From 7 to 365 days."
        val grace = d.graceDays.trim().toIntOrNull()
        if (grace == null || grace !in 0..14) fields["grace_days"] = "From 0 to 14 days."
        val reminder = d.reminderDays.trim().toIntOrNull()
        if (reminder == null || reminder !in 0..14) fields["reminder_days"] = "From 0 to 14 days."
        // This check runs after the empty-instructions check, so a 600-character text reports the
        // length message.
        if (d.instructions.trim().length > 500) fields["instructions"] = "Up to 500 characters."
        return fields
    }

    /**
     * Publishes the errors to the state so the form can show them beside each field, and returns
     * true only when there are none.
     */
    fun checkForm(): Boolean {
        val errors = validate()
        _state.update { it.copy(fieldErrors = errors) }
        return errors.isEmpty()
    }

    /**
     * Saves the settings as a whole. The response carries the confirmed
     * settings and counts, which replace [OwnerSubscriptionState.saved] and
     * [OwnerSubscriptionState.counts] rather than being merged.
     */
    fun save() {
        val s = _state.value
        val draft = s.draft ?: return
        val saved = s.saved ?: return
        // The saving flag blocks a second submit while one is still in flight.
        if (s.saving) return
        if (!checkForm()) return
        val amount = draft.amount.trim().replace(",", "").toDoubleOrNull()
        // A field that fails to parse falls back to the saved value. For example, a disabled
        // subscription with a blank amount keeps saved.amount.
        val settings = SubscriptionSettings(
            enabled = draft.enabled,
            amount = amount ?: saved.amount,
            currency = draft.currency.trim().uppercase(Locale.US),
            periodDays = draft.periodDays.trim().toIntOrNull() ?: saved.periodDays,
            instructions = draft.instructions.trim(),
            graceDays = draft.graceDays.trim().toIntOrNull() ?: saved.graceDays,
            reminderDays = draft.reminderDays.trim().toIntOrNull() ?: saved.reminderDays,
        )
        // Captured before the request so the toast can say whether this save switched the
        // subscription on or off.
        val wasOn = saved.enabled
        _state.update { it.copy(saving = true, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            val res = ownerV3Attempt { saveSubscriptionSettings(this@OwnerSubscriptionViewModel, settings) }
            val confirmed = res.getOrNull()
            val error = res.exceptionOrNull()
            if (confirmed != null) {
                _state.update {
                    // The draft is rebuilt from the confirmed settings, so any typing done while
                    // the save was in flight is replaced.
                    it.copy(saving = false, saved = confirmed.first, counts = confirmed.second, draft = ownerSubDraftOf(confirmed.first))
                }
                val toast = when {
                    // Say how many staff now need to subscribe.
                    confirmed.first.enabled && !wasOn -> {
                        // For example, an expired count of 3 gives "3 staff members need to
                        // subscribe". Zero gives the plain message.
                        val n = confirmed.second.expired
                        when {
                            n == 1 -> "Staff subscription is on. 1 staff member needs to subscribe."
                            n > 1 -> "Staff subscription is on. $n staff members need to subscribe."
                            else -> "Staff subscription is on"
                        }
                    }
                    // Any other outcome, including an unchanged on/off state, gives "Saved".
                    !confirmed.first.enabled && wasOn ->
                        "Staff subscription is off. Everyone can chat."
                    else -> "Saved"
                }
                _toasts.tryEmit(toast)
                // Resync the staff list and counts with the new settings.
                fetchStaffAndCounts()
            } else {
                // Server field errors go onto the form. A toast appears only when there are no
                // field errors to show there.
                val fields = if (error != null) ownerV3FieldErrors(error) else emptyMap()
                _state.update { it.copy(saving = false, fieldErrors = fields) }
                if (fields.isEmpty()) {
                    _toasts.tryEmit(
                        if (error != null) ownerV3Message(error, "Could not save. Check your connection.") else "Could not save."
                    )
                }
            }
        }
    }

    // --- per-staff history sheet --------------------------------------

    fun openStaff(row: StaffRow) {
        // A fresh sheet replaces any earlier one, so another staff member's loaded pages never
        // carry over.
        _state.update { it.copy(sheet = OwnerStaffSubSheet(row = row)) }
        viewModelScope.launch { fetchLedger(row.id, page = 1, append = false) }
    }

    fun closeStaff() = _state.update { it.copy(sheet = null) }

    fun clearSheetError() = _state.update { it.copy(sheet = it.sheet?.copy(actionError = null)) }

    fun moreLedger() {
        val sheet = _state.value.sheet ?: return
        // loadingMore stops a second request for the next page while one is still running.
        if (!sheet.hasMore || sheet.loadingMore) return
        _state.update { it.copy(sheet = it.sheet?.copy(loadingMore = true)) }
        // Page numbers come from the sheet, and page is only advanced on success, so a failed page
        // is requested again next time.
        viewModelScope.launch { fetchLedger(sheet.row.id, sheet.page + 1, append = true) }
    }

    internal suspend fun fetchLedger(staffId: Long, page: Int, append: Boolean) {
        val result = ownerV3Attempt { app.api.staffSubscription(staffId, page) }
        _state.update { state ->
            val current = state.sheet ?: return@update state
            // Drops the result if the sheet was closed, or switched to another staff member, while
            // the request was running.
            if (current.row.id != staffId) return@update state
            val detail = result.getOrNull()
            if (detail == null) {
                // A failed page keeps what is already loaded; the error shows
                // only when nothing is loaded.
                val fullError = result.exceptionOrNull()
                // A failed page keeps the rows already loaded and clears loadingMore.
                current.copy(
                    loading = false,
                    error = if (current.ledger.isEmpty() && fullError != null) ownerV3Message(fullError, "Could not load the history.") else null,
                    loadingMore = false,
                ).let { state.copy(sheet = it) }
            } else {
                // Appending skips ids already held. If rows 1, 2 and 3 are loaded and the page
                // returns 3 and 4, the ledger becomes 1, 2, 3 and 4.
                val merged = if (append) current.ledger + detail.ledger.filter { row -> current.ledger.none { it.id == row.id } } else detail.ledger
                val updated = current.copy(
                    loading = false,
                    error = null,
                    ledger = merged,
                    hasMore = detail.hasMore,
                    loadingMore = false,
                    page = page,
                    row = current.row.copy(subscription = detail.subscription),
                )
                // The roster row is updated as well, so the list behind the sheet shows the same
                // subscription.
                state.copy(
                    sheet = updated,
                    staff = state.staff.map { if (it.id == staffId) it.copy(subscription = detail.subscription) else it },
                )
            }
        }
    }

    /**
     * Days are clamped to the 1 to 365 range before sending, so 0 becomes 1 and 400 becomes 365.
     */
    fun extend(days: Int, note: String, onDone: () -> Unit) = change("extend", days.coerceIn(1, 365), note, onDone)

    /**
     * Ending sends no day count and an empty note.
     */
    fun end(onDone: () -> Unit) = change("end", days = null, note = "", onDone = onDone)

    /**
     * Sends an extend or end action for the staff member in the open sheet;
     * the row is replaced with the subscription the server returns.
     */
    private fun change(action: String, days: Int?, note: String, onDone: () -> Unit) {
        val sheet = _state.value.sheet ?: return
        // busy blocks a second action until the first one replies.
        if (sheet.busy) return
        val staffId = sheet.row.id
        _state.update { it.copy(sheet = it.sheet?.copy(busy = true, actionError = null)) }
        viewModelScope.launch {
            val result = ownerV3Attempt { app.api.changeStaffSubscription(staffId, action, days, note) }
            // On success, onDone runs only after the counts refetch has finished. On failure, the
            // error shows on the sheet and onDone is not called.
            result.fold(
                onSuccess = { response ->
                    _state.update { state ->
                        state.copy(
                            sheet = state.sheet?.let { it.copy(busy = false, row = it.row.copy(subscription = response)) },
                            staff = state.staff.map { if (it.id == staffId) it.copy(subscription = response) else it },
                        )
                    }
                    _toasts.tryEmit(if (action == "end") "Cleared the period" else "Updated")
                    fetchStaffAndCounts()
                    onDone()
                },
                onFailure = { error ->
                    _state.update { it.copy(sheet = it.sheet?.copy(busy = false, actionError = ownerV3Message(error, "Could not do that."))) }
                },
            )
        }
    }

}
