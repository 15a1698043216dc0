/*
 * Lists staff rows as pickable members with indented dividers between them, reading each row's
 * selection from the view model's memberIds.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.StaffRow

@Composable
internal fun ColumnScope.TeamMemberRows(shown: List<StaffRow>, vm: TeamEditViewModel) {
    shown.forEachIndexed { i, s ->
        if (i > 0) OwnerDivider(indent = 70.dp)
        val on = vm.memberIds.contains(s.id)
        // The toggle is keyed on vm and s, so it is rebuilt when either one changes.
        val toggle = remember(vm, s) { { vm.toggleMember(s.id) } }
        TeamMemberPickRow(row = s, selected = on, onPick = toggle)
    }
}
