package com.pelnotix.staff.ui.customers

import com.pelnotix.staff.data.CustomerGroup
import com.pelnotix.staff.data.CustomerRow

/** Estado da lista paginada + filtro por label. */
data class CustomersState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val items: List<CustomerRow> = emptyList(),
    val hasMore: Boolean = false,
    val page: Int = 1,
    val error: String? = null,
    val refreshing: Boolean = false,
    val labels: List<CustomerGroup> = emptyList(),
    val labelsLoaded: Boolean = false,
    val saving: Boolean = false,
)
