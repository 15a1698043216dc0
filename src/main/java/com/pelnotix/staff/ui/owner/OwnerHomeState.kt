/*
 * Holds the UI state for the owner home screen, and its defaults describe the first load: loading
 * is true and no data is present yet.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.Announcement
import com.pelnotix.staff.data.OwnerGroupRow
import com.pelnotix.staff.data.OwnerStats
import com.pelnotix.staff.data.SubscriptionCounts

/**
 * groupsActive defaults to null, while the deleted and reported counts default to 0.
 */
data class OwnerHomeState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val stats: OwnerStats? = null,
    val announcements: List<Announcement> = emptyList(),
    val error: String? = null,
    val groupsActive: Int? = null,
    val groupsDeleted: Int = 0,
    val groupsReported: Int = 0,
    val groupsPreview: List<OwnerGroupRow> = emptyList(),
    val groupsEnabled: Boolean = true,
    val subEnabled: Boolean = false,
    val subCounts: SubscriptionCounts? = null,
)
