package com.pelnotix.staff.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One chip: a stable [key], its [label], and an optional [count] and [icon].
 */
@Stable
class AqChipItem(val key: String, val label: String, val count: Int = 0, val icon: ImageVector? = null)
