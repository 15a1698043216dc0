/*
 * Immutable UI state for the owner's group list: the tab and query filters, loaded rows with page
 * and hasMore paging, loading flags, the tab counts and the open history, if any.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.OwnerGroupRow

data class OwnerGroupsState(
    val tab: String = "active",
    val query: String = "",
    val rows: List<OwnerGroupRow> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val activeCount: Int = 0,
    val deletedCount: Int = 0,
    val groupsEnabled: Boolean = true,
    val history: OwnerGroupHistory? = null,
)
