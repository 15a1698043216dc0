package com.pelnotix.staff.ui.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.GroupRef
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.Team
import com.pelnotix.staff.data.changeStaffSubscription
import com.pelnotix.staff.data.ownerUpdateStaff
import com.pelnotix.staff.data.setStaffCanCall
import com.pelnotix.staff.data.staffSubscription
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StaffDetailViewModel(application: Application) : AndroidViewModel(application) {

    internal val app = getApplication<App>()

    internal val _state = MutableStateFlow(StaffDetailState())
    val state: StateFlow<StaffDetailState> = _state

    /** One-off confirmations shown as toasts. */
    internal val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * With no collector, an emitted toast is lost. With a slow collector, up to four wait in the
     * buffer, and tryEmit drops any beyond that.
     */
    val toasts: SharedFlow<String> = _toasts

    /** Which staff row this VM is showing; -1 until [bind]. A ledger page that arrives for a
     *  different id is dropped rather than painted onto the current row. */
    private var boundId = -1L

    /** Start showing staff #[id]. A no-op when it is already bound. */
    fun bind(id: Long) {
        // Binding a different id resets the whole state, so nothing of the previous member stays
        // on screen.
        if (boundId == id) return
        boundId = id
        _state.value = StaffDetailState(staffId = id)
        load()
    }

    /** Load the member and page one of their ledger, together. */
    fun load() {
        val id = boundId
        if (id < 0) return
        // The spinner shows only when there is no row yet, so a reload keeps the current member
        // visible.
        _state.update { it.copy(loading = it.row == null, error = null) }
        viewModelScope.launch {
            // The member and page one of the ledger are fetched in parallel, and each writes only
            // its own fields.
            coroutineScope {
                launch {
                    val result = ownerAttempt { ownerStaffRows().firstOrNull { it.id == id } }
                    result.fold(
                        onSuccess = { row ->
                            _state.update { s ->
                                if (boundId != id) s
                                else s.copy(
                                    loading = false,
                                    error = if (row == null) "Staff member not found." else null,
                                    row = row,
                                    subState = row?.subscription ?: s.subState,
                                )
                            }
                        },
                        onFailure = { e ->
                            _state.update { s ->
                                if (boundId != id) s
                                else s.copy(loading = false, error = ownerMessage(e, "Could not load. Check your connection."))
                            }
                        },
                    )
                }
                launch { fetchLedger(id, page = 1, append = false) }
                // Teams to pick from and the subscription settings (with the member again).
                launch { loadStaffDetail(id) }
            }
        }
    }

    /** Pull one page of the subscription history. [append] true adds it after what is shown; false
     *  replaces the list. A failed page only clears the loading flags. */
    internal suspend fun fetchLedger(id: Long, page: Int, append: Boolean) {
        // Only a full reload sets this, and only when nothing is shown yet, so a refresh keeps the
        // old list on screen. Every answer, good or failed, clears it.
        if (!append) _state.update { it.copy(ledgerLoading = it.ledger.isEmpty()) }
        val result = ownerAttempt { app.api.staffSubscription(id, page) }
        // The bound-id check runs inside the update, so a page that lands after bind() moved to
        // another member is dropped whole.
        _state.update { s ->
            if (boundId != id) return@update s
            val sub = result.getOrNull()
            // A failed page leaves the list and ledgerPage unchanged, so the next moreLedger()
            // asks for the same page again.
            if (sub == null) return@update s.copy(ledgerLoading = false, ledgerMoreLoading = false)
            val entries = if (append) {
                // An entry already shown is not added twice: shown [5, 4, 3] plus a page of [3, 2]
                // gives [5, 4, 3, 2].
                val seen = s.ledger.map { it.id }
                s.ledger + sub.ledger.filterNot { it.id in seen }
            } else sub.ledger
            s.copy(
                subState = sub.subscription,
                row = s.row?.copy(subscription = sub.subscription),
                ledger = entries,
                ledgerPage = page,
                ledgerHasMore = sub.hasMore,
                ledgerLoading = false,
                ledgerMoreLoading = false,
            )
        }
    }

    fun moreLedger() {
        val snap = _state.value
        // Returns while a page is in flight or the last page said there is no more.
        if (!snap.ledgerHasMore || snap.ledgerMoreLoading) return
        val id = boundId
        // Set before launching, so a second call that arrives before the fetch starts is turned
        // away.
        _state.update { it.copy(ledgerMoreLoading = true) }
        // After page 1 this asks for page 2. The id is fixed now; if bind() changes it first,
        // fetchLedger drops the result.
        viewModelScope.launch { fetchLedger(id, snap.ledgerPage + 1, append = true) }
    }

    fun clearSubError() = _state.update { it.copy(subError = null) }

    /** Extend by [days], clamped to 1..365. */
    fun extendSubscription(days: Int, note: String, onDone: () -> Unit) =
        changeSubscription("extend", days.coerceIn(1, 365), note, onDone)

    /** End the subscription now. */
    fun endSubscription(onDone: () -> Unit) = changeSubscription("end", null, "", onDone)

    /** Extend and end share one write; [StaffDetailState.subBusy] blocks a second one until it answers. */
    private fun changeSubscription(action: String, days: Int?, note: String, onDone: () -> Unit) {
        // Checked before the id, so a second tap while busy changes nothing.
        if (_state.value.subBusy) return
        val id = boundId
        if (id < 0) return
        _state.update { it.copy(subBusy = true, subError = null) }
        viewModelScope.launch {
            ownerAttempt { app.api.changeStaffSubscription(id, action, days, note) }.fold(
                onSuccess = {
                    _state.update { it.copy(subBusy = false) }
                    _toasts.tryEmit("Subscription updated")
                    fetchLedger(id, page = 1, append = false)
                    onDone()
                },
                onFailure = { e ->
                    _state.update {
                        it.copy(subBusy = false, subError = ownerMessage(e, "Could not update. Check your connection."))
                    }
                },
            )
        }
    }

    fun setActive(value: Boolean) {
        val before = _state.value.row ?: return
        mutate(
            optimistic = { it.copy(isActive = value) },
            rollback = { it.copy(isActive = before.isActive) },
        ) { app.api.ownerUpdateStaff(boundId, isActive = value) }
    }

    fun setVerified(value: Boolean) {
        val before = _state.value.row ?: return
        mutate(
            optimistic = {
                it.copy(
                    user = it.user.copy(verified = value),
                    // Only a non-null sentinel, so the badge flips at once.
                    verifiedAt = if (value) "now" else null,
                )
            },
            rollback = {
                it.copy(
                    user = it.user.copy(verified = before.user.verified),
                    verifiedAt = before.verifiedAt,
                )
            },
        ) { app.api.ownerUpdateStaff(boundId, verified = value) }
    }

    /** Each permission flips at once and rolls back if the write fails. */
    fun setCanEditWelcome(value: Boolean) {
        val prev = _state.value.row?.user?.canEditWelcome ?: return
        mutate(
            optimistic = { it.copy(user = it.user.copy(canEditWelcome = value)) },
            rollback = { it.copy(user = it.user.copy(canEditWelcome = prev)) },
        ) { app.api.ownerUpdateStaff(boundId, canEditWelcome = value) }
    }

    fun setCanBroadcast(value: Boolean) {
        val prev = _state.value.row?.user?.canBroadcast ?: return
        mutate(
            optimistic = { it.copy(user = it.user.copy(canBroadcast = value)) },
            rollback = { it.copy(user = it.user.copy(canBroadcast = prev)) },
        ) { app.api.ownerUpdateStaff(boundId, canBroadcast = value) }
    }

    fun setCanChangeSlug(value: Boolean) {
        val prev = _state.value.row?.user?.canChangeSlug ?: return
        mutate(
            optimistic = { it.copy(user = it.user.copy(canChangeSlug = value)) },
            rollback = { it.copy(user = it.user.copy(canChangeSlug = prev)) },
        ) { app.api.ownerUpdateStaff(boundId, canChangeSlug = value) }
    }

    /** Group creation is kept both on the row and on its user. */
    fun setCanCreateGroups(value: Boolean) {
        val prev = _state.value.row ?: return
        mutate(
            optimistic = {
                it.copy(
                    canCreateGroups = value,
                    user = it.user.copy(canCreateGroups = value),
                )
            },
            rollback = {
                it.copy(
                    canCreateGroups = prev.canCreateGroups,
                    user = it.user.copy(canCreateGroups = prev.user.canCreateGroups),
                )
            },
        ) { app.api.ownerUpdateStaff(boundId, canCreateGroups = value) }
    }

    fun setCanCall(value: Boolean) {
        val prev = _state.value.row ?: return
        mutate(
            optimistic = { it.copy(canCall = value) },
            rollback = { it.copy(canCall = prev.canCall) },
        ) { app.api.setStaffCanCall(boundId, value) }
    }

    /**
     * Sub admin has no field in the Api or on the server's staff row, so nothing can be saved;
     * the owner is told so.
     */
    fun setSubOwner(value: Boolean) {
        _toasts.tryEmit("Sub admin is not available for this business.")
    }

    /** Teams are the one grant that adds or removes rather than flips — a checklist, not a switch. */
    fun toggleTeam(team: Team) {
        val row = _state.value.row ?: return
        val current = row.user.teams
        // Membership is decided by id alone, so a ref with the same id but another name or color
        // still counts as joined.
        val next = if (current.any { it.id == team.id }) {
            current.filterNot { it.id == team.id }
        } else {
            current + GroupRef(team.id, team.name, team.color)
        }
        // Only the ids are sent; the name and color in next are for display.
        val ids = next.map { it.id }
        mutate(
            optimistic = { it.copy(user = it.user.copy(teams = next)) },
            rollback = { it.copy(user = it.user.copy(teams = current)) },
        ) { app.api.ownerUpdateStaff(boundId, teamIds = ids) }
    }

    /**
     * The shared optimistic-write shape: show [optimistic] at once, send [call], and on failure
     * snap back to [rollback] and surface the error. Re-applies the confirmed row on success so
     * server-assigned fields land.
     */
    private fun mutate(
        optimistic: (StaffRow) -> StaffRow,
        rollback: (StaffRow) -> StaffRow,
        call: suspend () -> StaffRow,
    ) {
        val snapshot = _state.value
        val current = snapshot.row ?: return
        if (snapshot.saving) return                 // one write at a time — no racing toggles
        val id = boundId
        // The optimistic change is built from the row read above, not from a later state.
        _state.update { it.copy(saving = true, row = optimistic(current)) }
        viewModelScope.launch {
            ownerAttempt(call).fold(
                onSuccess = { saved ->
                    _state.update { s ->
                        if (boundId != id) s
                        else s.copy(saving = false, row = saved, subState = saved.subscription ?: s.subState)
                    }
                },
                onFailure = { e ->
                    _state.update { s ->
                        if (boundId != id) s
                        else s.copy(saving = false, row = s.row?.let(rollback), error = ownerMessage(e, "Could not save. Try again."))
                    }
                },
            )
        }
    }

    /**
     * This also drops dialogBusy, so a dialog closed during a save does not stay locked.
     */
    fun clearDialog() = _state.update { it.copy(dialogError = null, passwordDone = false, dialogBusy = false) }

    /** Name + email. A field error for the email, else the name, shows in the dialog. */
    fun saveProfile(name: String, email: String, onDone: () -> Unit) {
        val snapshot = _state.value
        if (snapshot.dialogBusy) return                    // a double-tap must not fire two saves
        _state.update { it.copy(dialogBusy = true, dialogError = null) }
        viewModelScope.launch {
            try {
                val saved = app.api.ownerUpdateStaff(boundId, name = name, email = email)
                _state.update { s -> s.copy(dialogBusy = false, row = saved) }
                _toasts.tryEmit("Name and email saved")
                onDone()
            } catch (e: Exception) {
                // Rethrown so that cancelling viewModelScope stays a cancellation and is not shown
                // as a save error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                val fields = ownerFieldErrors(e)
                // When both fields fail, the email error is the one shown.
                val shown = fields["email"] ?: fields["name"]
                    ?: ownerMessage(e, "Could not save. Check your connection.")
                _state.update { s -> s.copy(dialogBusy = false, dialogError = shown) }
            }
        }
    }

    /** The public URL slug. */
    fun saveSlug(slug: String, onDone: () -> Unit) {
        val snapshot = _state.value
        if (snapshot.dialogBusy) return
        _state.update { it.copy(dialogBusy = true, dialogError = null) }
        viewModelScope.launch {
            try {
                val saved = app.api.ownerUpdateStaff(boundId, slug = slug)
                _state.update { s -> s.copy(dialogBusy = false, row = saved) }
                _toasts.tryEmit("Link name changed")
                onDone()
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                val fields = ownerFieldErrors(e)
                val shown = fields["slug"]
                    ?: ownerMessage(e, "Could not save. Check your connection.")
                _state.update { s -> s.copy(dialogBusy = false, dialogError = shown) }
            }
        }
    }

    /** Set a new password. Success is a confirmation, never the password stored here. */
    fun resetPassword(password: String) {
        val snapshot = _state.value
        if (snapshot.dialogBusy) return
        // Cleared first, so an earlier success is not shown while a new attempt runs.
        _state.update { it.copy(dialogBusy = true, dialogError = null, passwordDone = false) }
        viewModelScope.launch {
            try {
                val saved = app.api.ownerUpdateStaff(boundId, password = password)
                _state.update { s -> s.copy(dialogBusy = false, row = saved, passwordDone = true) }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                val shown = ownerFieldErrors(e)["password"]
                    ?: ownerMessage(e, "Could not save. Check your connection.")
                _state.update { s -> s.copy(dialogBusy = false, dialogError = shown) }
            }
        }
    }
}
