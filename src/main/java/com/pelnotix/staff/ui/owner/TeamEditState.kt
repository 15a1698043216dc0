/*
 * Holds the team edit screen's state: load status, the team, its staff list, and separate save and
 * delete progress flags.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.Team

data class TeamEditState(
    val loading: Boolean = true,
    val error: String? = null,
    val team: Team? = null,
    val staff: List<StaffRow> = emptyList(),
    val saving: Boolean = false,
    val saveError: String? = null,
    val deleting: Boolean = false,
)
