package com.pelnotix.staff.ui.owner

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Shows each notice as a snackbar; a notice with an [OwnerRequestsNotice.openStaffId]
 *  gets a long-lived "View" action that opens that staff member. */
internal class OwnerRequestsNoticeCollector(
    private val host: SnackbarHostState,
    private val openStaff: State<(Long) -> Unit>
) : FlowCollector<OwnerRequestsNotice> {
    override suspend fun emit(value: OwnerRequestsNotice) {
        // Ids of zero or below carry no staff member, so a plain short snackbar is shown without
        // an action.
        if (value.openStaffId <= 0L) { host.showSnackbar(value.text); return }
        // Suspends until dismissed, so later notices wait their turn; the callback is read from
        // State only when "View" is tapped.
        if (host.showSnackbar(value.text, actionLabel = "View", duration = SnackbarDuration.Long)
            == SnackbarResult.ActionPerformed) openStaff.value(value.openStaffId)
    }
}
