package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelnotix.staff.data.User

/**
 * Team chips: a chip is selected when the user is in that team, and tapping it toggles the membership.
 */
@Composable
fun RowScope.OwnerTeamChips(user: User, vm: StaffDetailViewModel, state: State<StaffDetailState>) {
    // Membership is matched by id, so a team in user.teams that is missing from state.value.teams
    // gets no chip.
    state.value.teams.forEach { t ->
        OwnerTeamChip(
            name = t.name, color = t.color,
            selected = user.teams.any { it.id == t.id },
            onClick = { vm.toggleTeam(t) },
            enabled = !state.value.saving,
        )
    }
}
