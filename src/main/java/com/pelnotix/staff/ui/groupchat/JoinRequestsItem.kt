/*
 * Renders, as a lazy-list item, a tappable card row that calls nav.openGroupRequests with the
 * group id, and adds a count badge taken from the viewer data in GroupInviteState.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqUnreadBadge

/** Join requests row; shows a badge with the pending request count when
 *  there are any. */
internal class JoinRequestsItem(private val state: State<GroupInviteState>, private val nav: ChatNav, private val groupId: Long) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A null viewer counts as zero, which hides the badge: pendingRequests 3 shows a badge of
        // 3, while 0 or a missing viewer shows none.
        val pending = state.value.viewer?.pendingRequests ?: 0
        AqCard(Modifier.padding(top = 12.dp), horizontalPadding = 0.dp, verticalPadding = 0.dp) {
            // The click lambda is remembered on nav and groupId, so it is rebuilt only when either
            // of them changes.
            GroupInfoRow(
                icon = AqIcons3.shieldCheck,
                title = "Join requests",
                subtitle = "People who open the link wait until an admin approves them.",
                tone = AqTone.Secondary,
                onClick = remember(nav, groupId) { { nav.openGroupRequests(groupId) } },
                trailing = if (pending > 0) ({ AqUnreadBadge(count = pending) }) else null,
            )
        }
    }
}
