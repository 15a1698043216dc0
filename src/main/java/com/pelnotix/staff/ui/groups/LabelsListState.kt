/*
 * UI state for a list of customer groups, with list and dialog errors kept separate.
 */
package com.pelnotix.staff.ui.groups

import com.pelnotix.staff.data.CustomerGroup

data class LabelsListState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val groups: List<CustomerGroup> = emptyList(),
    val error: String? = null,
    val saving: Boolean = false,
    val dialogError: String? = null,
)
