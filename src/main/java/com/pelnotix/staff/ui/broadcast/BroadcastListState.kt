package com.pelnotix.staff.ui.broadcast

import com.pelnotix.staff.data.BroadcastItem

/**
 * The state starts with loading true, so the first emitted state already shows loading before the
 * init fetch finishes.
 */
data class BroadcastListState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val items: List<BroadcastItem> = emptyList(),
    val error: String? = null,
    /** GET /broadcasts answers the whole list at once, so there is no next page to load. */
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
)
