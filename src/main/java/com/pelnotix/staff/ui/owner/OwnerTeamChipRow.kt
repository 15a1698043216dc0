package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelnotix.staff.data.Team

/** One tap-to-toggle team chip per team, colored with that team's own color. */
@Composable
internal fun RowScope.OwnerTeamChipRow(st: StaffCreateState, vm: StaffCreateViewModel) {
    // Chips follow the order of st.teams, but selection is read from vm.teamIds; an empty team
    // list shows no chips.
    st.teams.forEach { t: Team ->
        OwnerTeamChip(
            name = t.name,
            color = t.color,
            selected = t.id in vm.teamIds,
            onClick = { vm.toggleTeam(t.id) },
        )
    }
}
