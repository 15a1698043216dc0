/*
 * Delete callback for one row: it only stores the announcement in the shared holder, and whatever
 * observes that holder handles confirmation.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.PlatformAnnouncement

internal class ConfirmDeleteRequest(
    private val announcement: PlatformAnnouncement,
    private val confirmDelete: MutableState<PlatformAnnouncement?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = announcement
    }
}
