package com.pelnotix.staff.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One complete color set for one brightness (light OR dark). Holds every
 * accent-derived role the theme re-colors.
 */
class ThemeAccentColors(
    val teal: Color,
    val tealDark: Color,
    val tealTint: Color,
    val tealSoft: Color,
    val mint: Color,
    val ink: Color,
    val ink2: Color,
    val accentStrong: Color,
    val onAccent: Color,
    val hero2: Color,
    val bubbleEnd: Color,
    val ring: Color,
    val doodle: Color,
    val inQuoteBar: Color,
    val inQuoteBg: Color,
    val inLink: Color,
    val badge: Color,
    val badgeText: Color,
    val heroGlow: Color,
    val ownText: Color,
    val ownTime: Color,
    val ownLink: Color,
    val ownQuoteBar: Color,
    val ownQuoteBg: Color,
    val tickOwnSent: Color,
    val tickOwnDelivered: Color,
    val tickOwnRead: Color,
) {
    /** Accent-named aliases for the teal roles. */
    val accent: Color get() = teal
    /**
     * These getters read the teal fields on every access and store nothing, so accentText always
     * equals tealDark, accentSoft equals tealTint and accentSofter equals tealSoft for the same
     * instance.
     */
    val accentText: Color get() = tealDark
    val accentSoft: Color get() = tealTint
    val accentSofter: Color get() = tealSoft
}
