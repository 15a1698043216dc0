/*
 * Builds the permission switch rows for one staff member inside a column, with a 46dp divider
 * before each row after the first. Some switches read their value from user and others from row.
 * Each toggle calls the matching setter on vm, and every switch is disabled while state reports a
 * save in progress. For the owner, the group switch is forced on and locked, and the calls switch
 * is left out.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.User
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.thread.CallIcons

/** Permission switches for one staff member; all are disabled while a save is running. */
@Composable
fun ColumnScope.StaffDetailAccessRows(
    user: User,
    vm: StaffDetailViewModel,
    isOwner: Boolean,
    row: StaffRow,
    state: State<StaffDetailState>,
) {
    OwnerSwitchRow(
        title = "Verified (blue tick)",
        checked = user.verified,
        onCheckedChange = { vm.setVerified(it) },
        subtitle = "Customers see a blue tick next to the name.",
        enabled = !state.value.saving, icon = AqIcons3.ShieldCheck,
    )
    OwnerDivider(46.dp)
    // The owner can always create groups, so the switch is shown on and locked for them.
    val groupsHint = when {
        isOwner -> "The owner can always create groups."
        // With a groupsCount of 3, for example, the hint passes 3 and "group" to ownerPlural. With
        // 0 or a negative count, it falls through to the generic hint below.
        row.groupsCount > 0 ->
            "Lets them start group chats. They created ${ownerPlural(row.groupsCount, "group")}; turning this off keeps them."
        else -> "Lets them start group chats with customers and staff."
    }
    // For the owner, the shown value is true whatever row.canCreateGroups holds, and the switch is
    // disabled, so vm.setCanCreateGroups cannot be reached from this row for them.
    OwnerSwitchRow(
        title = "Can create groups & see other staff",
        checked = if (isOwner) true else row.canCreateGroups,
        onCheckedChange = { vm.setCanCreateGroups(it) },
        subtitle = groupsHint,
        enabled = !state.value.saving && !isOwner, icon = AqIcons3.Users,
    )
    // When isOwner is true, both the calls row and the divider before it are skipped, so the group
    // row is followed by just one divider before the broadcast row.
    if (!isOwner) {
        OwnerDivider(46.dp)
        // Only staff members get the calls switch.
        OwnerSwitchRow(
            title = "Can make and receive calls",
            checked = row.canCall,
            onCheckedChange = { vm.setCanCall(it) },
            subtitle = "Voice and video calls with their customers (when calls are on in Settings).",
            enabled = !state.value.saving, icon = CallIcons.phone,
        )
    }
    OwnerDivider(46.dp)
    // The last three switches pass title, checked and the change handler by position, and read
    // their values from user rather than row.
    OwnerSwitchRow("Can broadcast", user.canBroadcast, { vm.setCanBroadcast(it) }, subtitle = "Allows messages to all their customers.", enabled = !state.value.saving, icon = AqIcons3.Megaphone)
    OwnerDivider(46.dp)
    OwnerSwitchRow("Can edit welcome message", user.canEditWelcome, { vm.setCanEditWelcome(it) }, subtitle = "Allows their own welcome, starters and away message.", enabled = !state.value.saving, icon = AqIcons3.Chat)
    OwnerDivider(46.dp)
    OwnerSwitchRow("Can change link name", user.canChangeSlug, { vm.setCanChangeSlug(it) }, subtitle = "Lets them pick their own chat link name.", enabled = !state.value.saving, icon = AqIcons3.Link)
}
