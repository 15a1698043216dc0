package com.pelnotix.staff.ui.home

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelnotix.staff.ui.theme.AqTone

/**
 * File-private, so only code in this file can create one.
 */
private class HomeShortcutItem(
    val icon: ImageVector,
    val tone: AqTone,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit,
)
