package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content for the action-tile grid. Like the moderation banner, it uses
 * entrance step 1.
 */
@Composable
internal fun LazyItemScope.GroupInfoTilesItem(
    tiles: List<GroupInfoAction>,
    intro: Boolean,
) {
    // Same step as the moderation banner, so both get the same entrance value.
    GroupInfoActionTiles(tiles, groupInfoEnter(1, intro))
}
