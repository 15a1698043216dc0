package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.data.GroupViewer

/**
 * Item content for the moderation banner. It uses entrance step 1. Joining is offered
 * only when the viewer may add members and the group is not hidden.
 */
@Composable
internal fun LazyItemScope.GroupInfoModerationItem(
    viewer: GroupViewer,
    state: GroupInfoState,
    onJoin: () -> Unit,
    onOpenChat: () -> Unit,
    intro: Boolean,
) {
    // Join is withheld while the group is hidden, even with addMembers. Its busy indicator keys on
    // the exact "join" entry.
    GroupInfoModerationBanner(viewer.can.addMembers && !state.hidden, state.hidden, state.busy.contains("join"), onJoin, onOpenChat, groupInfoEnter(1, intro))
}
