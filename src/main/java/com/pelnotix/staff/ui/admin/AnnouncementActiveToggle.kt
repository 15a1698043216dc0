/*
 * Adapts a card's active switch into a callback that forwards the new state to the view model by
 * announcement id.
 */
package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.PlatformAnnouncement

internal class AnnouncementActiveToggle(
    private val viewModel: AdminAnnouncementsViewModel,
    private val announcement: PlatformAnnouncement,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        viewModel.setActive(announcement.id, active)
    }
}
