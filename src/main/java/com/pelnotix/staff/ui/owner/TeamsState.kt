/*
 * Holds the teams screen state; defaults start loading, with no teams and no errors.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.Team

data class TeamsState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val teams: List<Team> = emptyList(),
    val error: String? = null,
    val creating: Boolean = false,
    val createError: String? = null,
)
