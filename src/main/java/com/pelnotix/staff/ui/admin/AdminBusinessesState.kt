/*
 * Immutable snapshot of a paged, filterable business list, with separate flags and errors for the
 * first load, refresh and next-page load.
 */
package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.PlatformBusiness

/**
 * The defaults describe the state before the first load: loading is true, page is 0, there are no
 * rows and no error.
 */
data class AdminBusinessesState(
    val query: String = "",
    val status: String = "all",
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val rows: List<PlatformBusiness> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val error: String? = null,
    val moreError: Boolean = false,
)
