/*
 * Immutable snapshot of the admin overview screen: initial-load and refresh flags, overview data,
 * latest businesses list and error markers.
 */
package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.PlatformBusiness
import com.pelnotix.staff.data.PlatformOverview

data class AdminOverviewState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val overview: PlatformOverview? = null,
    val latest: List<PlatformBusiness> = emptyList(),
    val latestError: Boolean = false,
    val error: String? = null,
)
