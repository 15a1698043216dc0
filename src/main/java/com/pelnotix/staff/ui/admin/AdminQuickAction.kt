package com.pelnotix.staff.ui.admin

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelnotix.staff.ui.theme.AqTone

/** A labelled quick action with an icon, tone and click handler. */
internal class AdminQuickAction(
    val icon: ImageVector,
    val label: String,
    val tone: AqTone,
    val onClick: () -> Unit,
)
