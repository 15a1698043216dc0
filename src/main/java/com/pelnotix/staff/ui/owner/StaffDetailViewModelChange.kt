package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Runs the call and takes the server's row on success,
 * or rolls the row back + toasts on failure.
 */
internal suspend fun StaffDetailViewModel.change(call: suspend () -> StaffRow, rollback: (StaffRow) -> StaffRow) {
    try {
        val confirmed = call()
        // Both paths clear busy, so the spinner never outlives the call.
        _state.update { it.copy(saving = false, row = confirmed) }
    } catch (ce: CancellationException) {
        throw ce // never emit UI for a cancelled coroutine — rethrow before the generic catch
    } catch (e: Exception) {
        // Rollback applies to the row as it is when the call fails, not a saved copy. With no row,
        // the row stays null.
        _state.update { it.copy(saving = false, row = it.row?.let(rollback)) }
        _toasts.tryEmit(ownerMessage(e, "Could not save. Check your connection."))
    }
}
