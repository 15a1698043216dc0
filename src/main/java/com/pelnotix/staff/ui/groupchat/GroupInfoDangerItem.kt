package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.data.GroupViewer

/**
 * Item content for the danger card (report, leave, delete). It uses entrance step 7.
 */
@Composable
internal fun LazyItemScope.GroupInfoDangerItem(
    viewer: GroupViewer,
    onReport: () -> Unit,
    onLeave: () -> Unit,
    onDelete: () -> Unit,
    intro: Boolean,
) {
    // Step 7 is the highest entrance step among these items. The viewer goes to the card whole,
    // not reduced to a flag.
    GroupInfoDangerCard(viewer, onReport, onLeave, onDelete, groupInfoEnter(7, intro))
}
