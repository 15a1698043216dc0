/*
 * Renders one chip for each team in the screen state's team list. A chip counts as selected when
 * the user already has a team with the same id, and tapping it calls the view model's toggleTeam.
 * All chips are disabled while the state reports a save in progress. OwnerTeamChip draws the pill
 * itself, switching its fill, border and text colour between accent and neutral theme colours by
 * the selected flag.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.User
import com.pelnotix.staff.ui.common.hexColor
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType

/**
 * Team chips: a chip is selected when the user is in that team, and tapping it toggles the membership.
 */
@Composable
fun RowScope.OwnerTeamChips(user: User, vm: StaffDetailViewModel, state: State<StaffDetailState>) {
    // Reading state.value here means a new team list or a change in the saving flag redraws every
    // chip. Selection compares ids rather than whole objects, so a team loaded separately with the
    // same id still shows as selected.
    state.value.teams.forEach { t ->
        OwnerTeamChip(
            name = t.name, color = t.color,
            selected = user.teams.any { it.id == t.id },
            onClick = { vm.toggleTeam(t) },
            enabled = !state.value.saving,
        )
    }
}

/** A pill with the team's colour dot and name; filled with the accent tint while [selected]. */
@Composable
internal fun OwnerTeamChip(
    name: String,
    color: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Modifier order matters here: clip comes before background and clickable, so the fill and the
    // touch ripple follow the pill shape. Padding comes after clickable, so the padded area is
    // also tappable. Role.Checkbox tells accessibility services the chip is an on/off toggle.
    Row(
        Modifier
            .clip(AqShapes.pill)
            .background(if (selected) Aq.accentSoft else Aq.surface)
            .border(1.dp, if (selected) Aq.accent else Aq.border, AqShapes.pill)
            .clickable(enabled = enabled, role = Role.Checkbox, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 10dp dot takes its colour from the team's colour string through hexColor.
        Box(Modifier.size(10.dp).clip(CircleShape).background(hexColor(color)))
        Spacer(Modifier.width(6.dp))
        // maxLines = 1 keeps a long team name from wrapping and growing the pill's height.
        Text(name, style = AqType.callout, color = if (selected) Aq.accentText else Aq.text, maxLines = 1)
    }
}
