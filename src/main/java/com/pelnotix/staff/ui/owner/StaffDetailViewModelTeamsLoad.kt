package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.Team
import com.pelnotix.staff.data.teams

/**
 * Loads the team list through the view model's app.api.
 */
private suspend fun StaffDetailViewModel.teamsLoad(): List<Team> = teams(app.api)
