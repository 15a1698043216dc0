/*
 * Immutable snapshot of one report's detail view; a new instance starts loading, with no report,
 * messages or error.
 */
package com.pelnotix.staff.ui.reports

import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.Report

data class ReportsDetailState(
    val loading: Boolean = true,
    val error: String? = null,
    val report: Report? = null,
    val messages: List<Message> = emptyList(),
    val savingStatus: Boolean = false,
    val savingNote: Boolean = false,
    val acting: Boolean = false,
    val customerBlocked: Boolean? = null,
    val staffDisabled: Boolean? = null,
    val hidden: Boolean = false
)
