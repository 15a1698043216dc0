package com.pelnotix.staff.ui.thread

import androidx.compose.ui.graphics.vector.ImageVector

/** One entry of the long-press menu; [danger] marks a destructive action. */
class ThreadMenuItem(
    val icon: ImageVector,
    val label: String,
    val danger: Boolean = false,
    val onClick: () -> Unit
)
