/*
 * Immutable state for a customer group's detail: load and paging flags, the group with its member
 * rows, and error, busy and deleted flags.
 */
package com.pelnotix.staff.ui.groups

import com.pelnotix.staff.data.CustomerGroup
import com.pelnotix.staff.data.CustomerRow

/**
 * Defaults describe a first load in progress: loading is true, page is 1, members are empty and
 * hasMore is false.
 */
data class LabelDetailState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val group: CustomerGroup? = null,
    val members: List<CustomerRow> = emptyList(),
    val hasMore: Boolean = false,
    // 1-based page number.
    val page: Int = 1,
    val error: String? = null,
    val busy: Boolean = false,
    val dialogError: String? = null,
    val deleted: Boolean = false,
)
