/*
 * Plain holder pairing an audience key with its label, hint and icon.
 */
package com.pelnotix.staff.ui.broadcast

import androidx.compose.ui.graphics.vector.ImageVector

internal class BroadcastAudienceOption(
    val key: String,
    val label: String,
    val hint: String,
    val icon: ImageVector,
)
