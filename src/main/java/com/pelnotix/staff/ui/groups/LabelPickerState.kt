package com.pelnotix.staff.ui.groups

import com.pelnotix.staff.data.CustomerRow

/** Customer picker state; the selection is a set of ids. */
data class LabelPickerState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val items: List<CustomerRow> = emptyList(),
    val hasMore: Boolean = false,
    val page: Int = 1,
    val error: String? = null,
    val selected: Set<Long> = emptySet(),
)
