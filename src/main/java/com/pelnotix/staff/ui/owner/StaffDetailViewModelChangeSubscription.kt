package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.changeStaffSubscription
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Create / adjust / end a subscription. The write is NOT optimistic: on success the row and
 * header take the subscription the server returns, and the first ledger page is fetched again.
 */
internal suspend fun StaffDetailViewModel.changeSubscription(note: String, id: Long, action: String, days: Int?, onDone: () -> Unit) {
    try {
        // Trimmed and capped at 300 characters; a blank note goes over the wire as null.
        val wire = note.trim().take(300).ifEmpty { null }
        val sub = app.api.changeStaffSubscription(id, action, days, wire)
        // The endpoint returns the fresh subscription; show it on the row and in the header.
        _state.update { st -> st.copy(subBusy = false, row = st.row?.copy(subscription = sub), subState = sub) }
        val until = ownerV3Day(sub.until)
        // An empty formatted until date gives a plain "Saved" toast.
        _toasts.tryEmit(if (action == "end") "Subscription ended" else if (until.isEmpty()) "Saved" else "Saved. Active until ${until}.")
        onDone() // only after success
        // Page 1 is fetched again so the ledger shows the change; a failure there also lands in
        // the catch below.
        fetchLedger(id, 1, false)
    } catch (ce: CancellationException) {
        throw ce // never emit UI for a cancelled coroutine
    } catch (e: Exception) {
        val fields = ownerFieldErrors(e)
        // The first field error in the order days, note, action wins; otherwise a generic message.
        val msg = fields["days"] ?: fields["note"] ?: fields["action"] ?: ownerMessage(e, "Could not save. Check your connection.")
        _state.update { it.copy(subBusy = false, error = msg) }
    }
}
