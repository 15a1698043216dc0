package com.pelnotix.staff.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The neutral palette for one appearance: canvas and panels, edges, text ramp,
 * chat, presence and state colours. A screen that needs an inset status tint or
 * a status text colour reads the `*Tint` / `*Text` values here.
 */
class ThemeNeutrals(
    // canvas and panels
    val bg: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceSunken: Color,
    val cardTone: Color,
    // edges
    val border: Color,
    val divider: Color,
    val hairline: Color,
    // text ramp
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val onHero: Color,
    val onHeroMuted: Color,
    val heroGlow2: Color,
    // chat
    val bubbleIn: Color,
    val bubbleInText: Color,
    val bubbleInTime: Color,
    val pillBg: Color,
    val pillText: Color,
    val pillBorder: Color,
    val wallpaper: Color,
    val wallpaperTop: Color,
    val wallpaperBottom: Color,
    val tickSent: Color,
    val tickDelivered: Color,
    val tickRead: Color,
    // presence
    val online: Color,
    val onlineRing: Color,
    val verified: Color,
    val star: Color,
    // alerts (state colours)
    val danger: Color,
    val dangerTint: Color,
    val dangerText: Color,
    val warning: Color,
    val warningTint: Color,
    val warningText: Color,
    val success: Color,
    val successTint: Color,
    val successText: Color,
    val info: Color,
    val infoTint: Color,
    val infoText: Color,
    // misc
    val scrim: Color,
    val glassBg: Color,
    val glassBorder: Color,
    val skeletonBase: Color,
    val skeletonShine: Color,
    val secondary: Color,
    val secondaryTint: Color,
    val secondaryText: Color,
    // Opacity of the faint pattern drawn over the chat wallpaper.
    val doodleOpacity: Float,
    val glassBlur: Float,
) {
    // ── Migration aliases ──
    // Older names mapped onto the canonical palette. New code uses the canonical
    // names above.
    val sand: Color get() = bg
    /**
     * Each alias is a getter over a canonical property, not a stored field, so an alias always
     * returns exactly the colour the palette was built with.
     */
    val card: Color get() = surface
    val chatBg: Color get() = wallpaper
    /**
     * No canonical counterpart exists for this one: it is textSecondary with alpha set to 0.12,
     * recomputed on each read. copy replaces the alpha rather than scaling it, so any alpha
     * already in textSecondary is discarded.
     */
    val chatDot: Color get() = textSecondary.copy(alpha = 0.12f)
    val text: Color get() = textPrimary
    val muted: Color get() = textSecondary
    val border2: Color get() = hairline
    val guestBg: Color get() = surfaceSunken
    val guestFg: Color get() = textSecondary
    /**
     * Same derivation as chatDot: textMuted with alpha set to 0.45, replacing any alpha textMuted
     * carries.
     */
    val voiceWave: Color get() = textMuted.copy(alpha = 0.45f)
    val amber: Color get() = warning
    val amberTint: Color get() = warningTint
    val amberDark: Color get() = warningText
    val tickBlue: Color get() = tickRead
    val tickGrey: Color get() = tickSent
    val badge: Color get() = danger
    val blueTint: Color get() = infoTint
    val blueDark: Color get() = infoText
}
