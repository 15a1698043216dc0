/*
 * Immutable snapshot of a paged report list, with separate flags for the first load, a refresh and
 * loading more.
 */
package com.pelnotix.staff.ui.reports

import com.pelnotix.staff.data.Report
import com.pelnotix.staff.data.ReportCounts

data class ReportsListState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val reports: List<Report> = emptyList(),
    val counts: ReportCounts = ReportCounts(0, 0, 0, 0),
    val hasMore: Boolean = false,
    val page: Int = 1,
    val error: String? = null
)
