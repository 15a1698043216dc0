/*
 * Immutable state for creating a staff member: loaded teams, saving flag, errors, the created row
 * and a notice.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.Team

data class StaffCreateState(
    val teams: List<Team> = emptyList(),
    val saving: Boolean = false,
    val error: String? = null,
    val fieldErrors: Map<String, String> = emptyMap(),
    val created: StaffRow? = null,
    val notice: String? = null,
)
