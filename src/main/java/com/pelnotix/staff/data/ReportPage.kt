/*
 * Bundles one page of reports with their counts and a hasMore flag.
 */
package com.pelnotix.staff.data

data class ReportPage(val reports: List<Report>, val counts: ReportCounts, val hasMore: Boolean)
