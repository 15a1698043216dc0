package com.pelnotix.staff.ui.groupchat

import androidx.compose.ui.graphics.vector.ImageVector

/** One quick action of the group info screen: a tile or an overflow-menu entry. */
internal class GroupInfoAction(
    val key: String,
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
)
