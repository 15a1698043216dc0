package com.pelnotix.staff.ui.groupchat

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private at top level, so visible only within this file.
 */
private class GroupInfoAction(
    val key: String,
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
)
