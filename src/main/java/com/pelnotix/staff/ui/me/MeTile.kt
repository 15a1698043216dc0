package com.pelnotix.staff.ui.me

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelnotix.staff.ui.theme.AqTone

/** Declarative description of one tile: icon, label, tone and click action. */
class MeTile(
    val icon: ImageVector,
    val label: String,
    val tone: AqTone,
    val onClick: () -> Unit,
)
