/*
 * Wraps the invite card as a composable lazy-list item, so a list can draw it with only its item
 * scope while the state, group and callbacks stay fixed from construction.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.InviteInfo

/**
 * Invite link card item; the group's privacy is passed on to the card.
 */
internal class GroupInfoInviteCardItem(
    private val st: GroupInfoState,
    private val g: GroupInfo,
    private val onInviteOpen: () -> Unit,
    private val onInviteQr: (InviteInfo) -> Unit,
    private val onInviteShare: (InviteInfo) -> Unit,
    private val intro: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Reads st.invite and g.privacy each time it is called, not when the item is built.
     */
    @Composable override fun invoke(item: LazyItemScope) {
        // Passes 5 to groupInfoEnter, the same as the requests card item; the members card item
        // passes 6.
        GroupInfoInviteCard(
            st.invite, g.privacy, onInviteOpen, onInviteQr, onInviteShare,
            groupInfoEnter(5, intro),
        )
    }
}
