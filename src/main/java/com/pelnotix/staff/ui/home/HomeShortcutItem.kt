package com.pelnotix.staff.ui.home

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelnotix.staff.ui.theme.AqTone

/** One shortcut tile: icon, tone, title, subtitle and its action. */
internal class HomeShortcutItem(
    val icon: ImageVector,
    val tone: AqTone,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit,
)
