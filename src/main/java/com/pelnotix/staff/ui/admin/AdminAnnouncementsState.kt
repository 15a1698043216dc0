package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.PlatformAnnouncement

/** State for the platform announcements list and its sheet. */
data class AdminAnnouncementsState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val rows: List<PlatformAnnouncement> = emptyList(),
    val loaded: Boolean = false,
    val error: String? = null,
    /** Ids of rows that are currently busy. */
    val busyIds: Set<Long> = emptySet(),
    val sheetBusy: Boolean = false,
    val sheetError: String? = null,
    /** Field errors keyed by field name. */
    val sheetFieldErrors: Map<String, String> = emptyMap(),
)
