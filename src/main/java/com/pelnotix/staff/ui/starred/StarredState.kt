package com.pelnotix.staff.ui.starred

import com.pelnotix.staff.data.StarItem

/** UI state of the starred messages screen. */
data class StarredState(
    /** Kind of the active folder, or null for the global list. */
    val kind: String? = null,

    /** The active folder, 0 = showing the list. */
    val chatId: Long = 0,

    val items: List<StarItem> = emptyList(),

    /** First-page spinner. */
    val loading: Boolean = true,

    /** Pull-to-refresh in flight. */
    val refreshing: Boolean = false,

    /** Infinite scroll spinner. */
    val loadingMore: Boolean = false,

    /** Has the list been fetched at least once. */
    val loaded: Boolean = false,

    /** Cursor for the next page. null = nothing more to load. */
    val nextCursor: String? = null,

    /** Error from the last fetch. */
    val error: String? = null,
)
