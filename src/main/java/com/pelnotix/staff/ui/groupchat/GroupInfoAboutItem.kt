/*
 * Fills one lazy-list slot with the About card, passing the group details and the link and edit
 * callbacks through unchanged.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer

/**
 * Item content for the About card. It uses entrance step 2.
 */
@Composable
internal fun LazyItemScope.GroupInfoAboutItem(
    info: GroupInfo,
    viewer: GroupViewer,
    onEdit: () -> Unit,
    onLink: (String) -> Unit,
    intro: Boolean,
) {
    // The card receives only the viewer's editInfo permission, not the whole viewer.
    GroupInfoAboutCard(info, viewer.can.editInfo, onEdit, onLink, groupInfoEnter(2, intro))
}
