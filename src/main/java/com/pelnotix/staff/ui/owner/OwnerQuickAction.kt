package com.pelnotix.staff.ui.owner

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelnotix.staff.ui.theme.AqTone

/** A quick action: icon, label, tone and click handler. */
internal class OwnerQuickAction(
    val icon: ImageVector,
    val label: String,
    val tone: AqTone,
    val onClick: () -> Unit
)
