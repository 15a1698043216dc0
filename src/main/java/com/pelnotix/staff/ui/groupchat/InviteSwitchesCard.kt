/*
 * Renders, as a lazy-list item, a card with two switches: one turns the group's invite link on or
 * off and the other requires admin approval for new joins, and each toggle is forwarded to the
 * view model. The checked values come from the InviteInfo given to the constructor. Each row's
 * enabled flag is read from the busy set in the shared GroupInviteState, keyed by "enabled" or
 * "approval", so a row locks only while its own change is pending.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.InviteInfo
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqSwitchRow

/** Card with the invite-link and join-approval switches; each switch is
 *  disabled while its change is in progress. */
internal class InviteSwitchesCard(private val inv: InviteInfo, private val vm: GroupInviteViewModel, private val state: State<GroupInviteState>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        AqCard(Modifier.padding(top = 12.dp), horizontalPadding = 0.dp, verticalPadding = 0.dp) {
            // The switch position follows inv.enabled, so it moves only when this item is built
            // with a new InviteInfo, not when setEnabled is called.
            AqSwitchRow(
                label = "Invite link",
                checked = inv.enabled,
                onCheckedChange = remember(vm) { { v: Boolean -> vm.setEnabled(v) } },
                subtitle = if (inv.enabled) "The link works" else "Nobody can join with the link",
                enabled = !state.value.busy.contains("enabled"),
                icon = AqIcons3.link,
                horizontalPadding = 16.dp,
            )
            GroupInfoDivider(startInset = 62.dp)
            // This row uses the same pattern as the link row, but it is locked by the "approval"
            // key and toggles through setApproval.
            AqSwitchRow(
                label = "Approve new members",
                checked = inv.joinApproval,
                onCheckedChange = remember(vm) { { v: Boolean -> vm.setApproval(v) } },
                subtitle = "People who open the link wait for an admin",
                enabled = !state.value.busy.contains("approval"),
                icon = AqIcons3.userCheck,
                horizontalPadding = 16.dp,
            )
        }
    }
}
