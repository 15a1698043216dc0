package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.InviteInfo

/** Invite link hero card with copy, share and QR actions while the link is
 *  enabled; otherwise a card that lets the link be turned back on. */
internal class InviteHeroItem(
    private val inv: InviteInfo,
    private val group: GroupInfo,
    private val copy: (InviteInfo) -> Unit,
    private val share: (InviteInfo) -> Unit,
    private val qr: (InviteInfo) -> Unit,
    private val vm: GroupInviteViewModel,
    private val state: State<GroupInviteState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val inv = inv
        if (inv.enabled) {
            // Each callback is remembered per invite, so a new InviteInfo gets lambdas bound to it
            // rather than to the old one.
            GroupInviteHeroCard(
                group,
                inv,
                remember(copy, inv) { { copy(inv) } },
                remember(share, inv) { { share(inv) } },
                remember(qr, inv) { { qr(inv) } },
            )
        } else {
            // This is the same "enabled" busy key the invite-link switch checks, so both stay
            // locked while that change runs.
            val busy = state.value.busy.contains("enabled")
            // Keyed on vm alone because the argument is always true.
            val enable = remember(vm) { { vm.setEnabled(true) } }
            GroupInviteOffCard(
                busy,
                enable,
            )
        }
    }
}
