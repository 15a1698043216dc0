package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.changeStaffSubscription
import kotlinx.coroutines.flow.update

/**
 * Saves a subscription change for one staff row. On failure the field error
 * (days → note → action) is shown inline in the sheet. On success the staff
 * row and the open sheet are patched from the returned snapshot, a
 * confirmation is posted, [onDone] runs, the ledger reloads page 1, and the
 * staff list and counts refresh.
 */
private suspend fun changeSubscriptionJob(
    model: OwnerSubscriptionViewModel,
    note: String,
    sh: OwnerStaffSubSheet,           // row snapshot (name for the toast)
    action: String,
    onDone: () -> Unit,
    id: Long,
    days: Int?,
) {
    // The note is trimmed and capped at 300 chars, and a blank note is sent as null.
    val cleanNote = note.trim().take(300)
    val res = ownerV3Attempt {
        model.app.api.changeStaffSubscription(
            id, action,
            days = days,
            note = cleanNote.ifEmpty { null },
        )
    }
    val updated = res.getOrNull()
    if (updated == null) {
        // days → note → action field error, shown inline.
        val e = res.exceptionOrNull()
        val fm = if (e != null) ownerV3FieldErrors(e) else emptyMap()
        // A days error outranks note, and note outranks action. With no field error, the
        // exception's message is shown, or a generic text when there is no exception.
        val msg = fm["days"] ?: fm["note"] ?: fm["action"]
            ?: if (e != null) ownerV3Message(e, "Could not save. Check your connection.") else "Could not save."
        model._state.update { s -> s.copy(sheet = s.sheet?.copy(busy = false, actionError = msg)) }
        return
    }
    // Patch the row in the list and the sheet from the returned snapshot.
    model._state.update { s ->
        s.copy(
            sheet = s.sheet?.let { ss ->
                if (ss.row.id == id) {
                    // A sheet open for a different row is left as it is, busy flag included.
                    ss.copy(
                        row = ss.row.copy(subscription = updated),
                        busy = false,
                    )
                } else ss
            },
            staff = s.staff.map { r ->
                if (r.id == id) r.copy(subscription = updated) else r
            },
        )
    }
    // Confirmation wording depends on the action and the returned end date.
    val msg = if (action == "end") {
        "Subscription ended. ${sh.row.user.name} cannot chat until they renew."
    } else {
        val d = ownerV3Day(updated.until)
        // If the end date formats to an empty string, the toast leaves out the "until" part.
        if (d.isEmpty()) "Saved. ${sh.row.user.name} can chat." else "Saved. ${sh.row.user.name} can chat until $d."
    }
    model._toasts.tryEmit(msg)
    onDone()
    model.fetchLedger(id, page = 1, append = false)
    model.fetchStaffAndCounts()
}
