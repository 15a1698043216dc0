/*
 * Fetches the team list from the API with no extra handling.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.Team
import com.pelnotix.staff.data.teams

internal suspend fun StaffDetailViewModel.teamsLoad(): List<Team> = app.api.teams()
