/*
 * Renders one announcement row, working out whether it is live and busy, and wiring its switch,
 * edit and delete callbacks. Those callbacks are small classes that either call the view model or
 * write into screen-level MutableState holders.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.PlatformAnnouncement

private class AnnouncementListItem(
    private val items: List<PlatformAnnouncement>,
    private val live: PlatformAnnouncement?,
    private val viewModel: AdminAnnouncementsViewModel,
    private val state: State<AdminAnnouncementsState>,
    private val editing: MutableState<PlatformAnnouncement?>,
    private val sheetOpen: MutableState<Boolean>,
    private val confirmDelete: MutableState<PlatformAnnouncement?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val a = items[i]
        // Matched by id, so a live copy whose other fields differ still counts; when live is null,
        // no row is live.
        val isLive = live?.id == a.id
        val ui = state.value
        // A row is busy while the view model lists its id among pending operations.
        val busy = ui.busyIds.contains(a.id)
        // Each callback is remembered per announcement, so it keeps the same identity across
        // recompositions until the row's data changes.
        val onActiveChange = remember(viewModel, a) { AnnouncementActiveToggle(viewModel, a) }
        val onEdit = remember(viewModel, a) {
            OpenEditSheet(viewModel, a, editing, sheetOpen)
        }
        val onDelete = remember(a) { ConfirmDeleteRequest(a, confirmDelete) }
        AdminAnnouncementCard(
            announcement = a,
            isLive = isLive,
            busy = busy,
            onSetActive = onActiveChange,
            onEdit = onEdit,
            onDelete = onDelete,
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
