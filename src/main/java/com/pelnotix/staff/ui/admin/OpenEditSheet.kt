/*
 * Edit callback for one row. It resets the view model's sheet state first, then records the
 * announcement being edited and opens the sheet, so editing does not start from leftover sheet
 * state.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.PlatformAnnouncement

internal class OpenEditSheet(
    private val viewModel: AdminAnnouncementsViewModel,
    private val announcement: PlatformAnnouncement,
    private val editing: MutableState<PlatformAnnouncement?>,
    private val sheetOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearSheet()
        editing.value = announcement
        sheetOpen.value = true
    }
}
