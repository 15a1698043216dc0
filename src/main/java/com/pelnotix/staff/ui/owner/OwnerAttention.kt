package com.pelnotix.staff.ui.owner

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelnotix.staff.ui.theme.AqTone

/** One needs-attention row. */
internal class OwnerAttention(
    val key: String,
    val icon: ImageVector,
    val tone: AqTone,
    val title: String,
    val detail: String,
    val trailing: String,
    val onClick: () -> Unit,
)
