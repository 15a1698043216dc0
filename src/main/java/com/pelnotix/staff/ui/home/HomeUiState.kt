/*
 * Immutable snapshot of home screen state; the defaults describe a first load still in progress
 * with nothing fetched yet.
 */
package com.pelnotix.staff.ui.home

import com.pelnotix.staff.data.Announcement
import com.pelnotix.staff.data.Conversation
import com.pelnotix.staff.data.StaffStats

/**
 * Empty lists look the same before and after loading, so read loading alongside them.
 */
data class HomeUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val stats: StaffStats? = null,
    val announcements: List<Announcement> = emptyList(),
    val waiting: List<Conversation> = emptyList(),
    val error: String? = null,
    val settingOnline: Boolean = false,
    // null = no override set
    val onlineOverride: Boolean? = null,
)
