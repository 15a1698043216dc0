package com.pelnotix.staff.ui.security

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.pelnotix.staff.ui.theme.AqTone

/** Icon, colour and words for one state of the app-lock illustration. */
class SecurityLook(
    val icon: ImageVector,
    val tone: AqTone,
    val glow: Color,
    val title: String,
    val body: String,
)
