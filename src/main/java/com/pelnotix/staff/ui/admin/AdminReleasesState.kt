/*
 * Immutable snapshot of release-list loading, refresh, error and per-id busy state; copy to
 * change.
 */
package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.ReleaseList

/**
 * Defaults give the initial state: loading, with no list, error or busy ids.
 */
data class AdminReleasesState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val list: ReleaseList? = null,
    val error: String? = null,
    val busyIds: Set<Long> = emptySet(),
)
