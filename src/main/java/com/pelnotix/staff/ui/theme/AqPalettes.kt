/*
 * Assembles the app's one palette from fixed light and dark neutrals, six accent options and
 * twelve sender base colours. Each accent option holds a light and a dark ThemeAccentColors, both
 * made by aqAccent from the same main and deep seeds. Every accent role is therefore a blend of
 * those seeds, white and the mode's ground. The sender list is shaded four ways into name and
 * avatar colours. All of it is computed once when the top-level values initialise, and
 * aqPaletteIndigoPearl is the only public value.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Opaque white, used as the light ground, as text and tick colour on own bubbles, and as a blend
 * target throughout.
 */
private val aqWhite = Color(0xFFFFFFFF)

/**
 * Every accent role derived from two seeds: [main] (buttons, fills, own bubbles) and [deep]
 * (text on light grounds, hero start). Dark mode lifts the ink toward white and sinks the tints.
 */
private fun aqAccent(main: Color, deep: Color, dark: Boolean): ThemeAccentColors {
    // The dark ground is the same colour as aqPearlDark's surface, so dark tints blend toward the
    // surface they are drawn on.
    val ground = if (dark) Color(0xFF161A22) else aqWhite
    // In dark mode the accent moves 12% of the way from main toward white; in light mode main is
    // used as is.
    val accent = if (dark) lerp(main, aqWhite, 0.12f) else main
    val text = if (dark) lerp(main, aqWhite, 0.42f) else deep
    // The fraction is how far the accent moves toward the ground. A light tint keeps 12% of the
    // accent and a light soft keeps 6%; in dark mode they keep 20% and 12%. Soft is always paler
    // than tint.
    val tint = lerp(accent, ground, if (dark) 0.80f else 0.88f)
    val soft = lerp(accent, ground, if (dark) 0.88f else 0.94f)
    // Dark ink is deep darkened 35% toward black; accentStrong below keeps the raw deep seed in
    // both modes.
    val ink = if (dark) lerp(deep, Color.Black, 0.35f) else deep
    // Many roles share one value: teal, mint, ring, doodle, inQuoteBar and badge are all the
    // accent. Own-bubble text, links and ticks are white at fixed alphas, except the read tick.
    // ink2 is halfway between ink and accent, and heroGlow is the accent 45% toward white at alpha
    // 0.55.
    return ThemeAccentColors(
        teal = accent, tealDark = text, tealTint = tint, tealSoft = soft, mint = accent,
        ink = ink, ink2 = lerp(ink, accent, 0.5f), accentStrong = deep, onAccent = aqWhite,
        hero2 = lerp(accent, aqWhite, 0.18f), bubbleEnd = lerp(accent, deep, 0.35f), ring = accent,
        doodle = accent, inQuoteBar = accent, inQuoteBg = soft, inLink = text,
        badge = accent, badgeText = aqWhite, heroGlow = lerp(accent, aqWhite, 0.45f).copy(alpha = 0.55f),
        ownText = aqWhite, ownTime = aqWhite.copy(alpha = 0.72f), ownLink = aqWhite,
        ownQuoteBar = aqWhite.copy(alpha = 0.7f), ownQuoteBg = aqWhite.copy(alpha = 0.16f),
        tickOwnSent = aqWhite.copy(alpha = 0.7f), tickOwnDelivered = aqWhite.copy(alpha = 0.7f),
        tickOwnRead = Color(0xFFBFE3FF),
    )
}

/**
 * Wraps the ARGB Long seeds in Color and builds both mode variants here, once per option.
 */
private fun aqAccentOption(key: String, label: String, main: Long, deep: Long) =
    ThemeAccentOption(key, label, aqAccent(Color(main), Color(deep), false), aqAccent(Color(main), Color(deep), true))

/**
 * Light neutrals do not depend on the accent, so switching accent leaves grounds, text and status
 * colours as they are.
 */
private val aqPearlLight = ThemeNeutrals(
    bg = Color(0xFFF7F8FA), surface = aqWhite, surfaceRaised = aqWhite, surfaceSunken = Color(0xFFEEF0F4),
    cardTone = aqWhite,
    border = Color(0xFFE3E6EC), divider = Color(0xFFECEEF2), hairline = Color(0xFFD5D9E1),
    textPrimary = Color(0xFF111827), textSecondary = Color(0xFF4B5563), textMuted = Color(0xFF8A93A3),
    onHero = aqWhite, onHeroMuted = aqWhite.copy(alpha = 0.74f), heroGlow2 = Color(0x73A5B4FC),
    bubbleIn = aqWhite, bubbleInText = Color(0xFF111827), bubbleInTime = Color(0xFF8A93A3),
    pillBg = Color(0xEBFFFFFF), pillText = Color(0xFF4B5563), pillBorder = Color(0xFFE3E6EC),
    wallpaper = Color(0xFFEEF0F6), wallpaperTop = Color(0xFFF3F4F9), wallpaperBottom = Color(0xFFE8EAF3),
    tickSent = Color(0xFF8A93A3), tickDelivered = Color(0xFF8A93A3), tickRead = Color(0xFF2F6FED),
    online = Color(0xFF16A34A), onlineRing = aqWhite, verified = Color(0xFF2F6FED), star = Color(0xFFF59E0B),
    danger = Color(0xFFDC2626), dangerTint = Color(0xFFFDECEC), dangerText = Color(0xFFB91C1C),
    warning = Color(0xFFF59E0B), warningTint = Color(0xFFFEF3C7), warningText = Color(0xFF92400E),
    success = Color(0xFF16A34A), successTint = Color(0xFFDCFCE7), successText = Color(0xFF166534),
    info = Color(0xFF2563EB), infoTint = Color(0xFFDBEAFE), infoText = Color(0xFF1E40AF),
    scrim = Color(0x73000000), glassBg = Color(0xDBFFFFFF), glassBorder = Color(0x14111827),
    skeletonBase = Color(0xFFECEEF2), skeletonShine = Color(0xFFF7F8FA),
    secondary = Color(0xFF7C3AED), secondaryTint = Color(0xFFEDE9FE), secondaryText = Color(0xFF5B21B6),
    doodleOpacity = 0.06f, glassBlur = 20f,
)

/**
 * Dark counterpart with the same fields. onHero stays white and glassBlur stays 20 in both modes,
 * while doodleOpacity drops from 0.06 to 0.05.
 */
private val aqPearlDark = ThemeNeutrals(
    bg = Color(0xFF0E1117), surface = Color(0xFF161A22), surfaceRaised = Color(0xFF1E232D),
    surfaceSunken = Color(0xFF0B0E13), cardTone = Color(0xFF161A22),
    border = Color(0xFF2A303B), divider = Color(0xFF232833), hairline = Color(0xFF343B48),
    textPrimary = Color(0xFFF3F4F6), textSecondary = Color(0xFFB4BAC6), textMuted = Color(0xFF7D8595),
    onHero = aqWhite, onHeroMuted = aqWhite.copy(alpha = 0.72f), heroGlow2 = Color(0x59818CF8),
    bubbleIn = Color(0xFF1E232D), bubbleInText = Color(0xFFF3F4F6), bubbleInTime = Color(0xFF7D8595),
    pillBg = Color(0xEB1E232D), pillText = Color(0xFFB4BAC6), pillBorder = Color(0xFF2A303B),
    wallpaper = Color(0xFF0E1117), wallpaperTop = Color(0xFF121620), wallpaperBottom = Color(0xFF0B0E14),
    tickSent = Color(0xFF7D8595), tickDelivered = Color(0xFF7D8595), tickRead = Color(0xFF60A5FA),
    online = Color(0xFF22C55E), onlineRing = Color(0xFF161A22), verified = Color(0xFF60A5FA), star = Color(0xFFFBBF24),
    danger = Color(0xFFEF4444), dangerTint = Color(0xFF3A1618), dangerText = Color(0xFFFCA5A5),
    warning = Color(0xFFF59E0B), warningTint = Color(0xFF3A2A10), warningText = Color(0xFFFCD34D),
    success = Color(0xFF22C55E), successTint = Color(0xFF10321F), successText = Color(0xFF86EFAC),
    info = Color(0xFF3B82F6), infoTint = Color(0xFF142544), infoText = Color(0xFF93C5FD),
    scrim = Color(0x99000000), glassBg = Color(0xE0161A22), glassBorder = Color(0x14FFFFFF),
    skeletonBase = Color(0xFF1E232D), skeletonShine = Color(0xFF2A303B),
    secondary = Color(0xFFA78BFA), secondaryTint = Color(0xFF2A2140), secondaryText = Color(0xFFC4B5FD),
    doodleOpacity = 0.05f, glassBlur = 20f,
)

/**
 * The palette maps this list four times without reordering, so one index picks matching entries in
 * all four lists. Sender names are the base 12% toward black in light mode and 35% toward white in
 * dark mode. Each avatar pair is the base 85% toward white and 25% toward black in light mode, or
 * 72% toward the dark surface colour and 45% toward white in dark mode.
 */
private val aqSenderBase = listOf(
    0xFFE11D48, 0xFF2563EB, 0xFF16A34A, 0xFFD97706, 0xFF7C3AED, 0xFF0891B2,
    0xFFDB2777, 0xFF4F46E5, 0xFF65A30D, 0xFFEA580C, 0xFF0D9488, 0xFF9333EA,
).map { Color(it) }

/** The app's palette: indigo accent on pearl neutrals, with gradient hero headers. */
val aqPaletteIndigoPearl = AqPalette(
    id = "indigo_pearl",
    name = "Indigo Pearl",
    defaultAccent = "indigo",
    heroHeaders = true,
    light = aqPearlLight,
    dark = aqPearlDark,
    accents = listOf(
        aqAccentOption("indigo", "Indigo", 0xFF4F46E5, 0xFF3730A3),
        aqAccentOption("teal", "Teal", 0xFF14A38B, 0xFF0F766E),
        aqAccentOption("blue", "Blue", 0xFF2F6FED, 0xFF1D4ED8),
        aqAccentOption("violet", "Violet", 0xFF7C3AED, 0xFF5B21B6),
        aqAccentOption("rose", "Rose", 0xFFE11D48, 0xFF9F1239),
        aqAccentOption("amber", "Amber", 0xFFD97706, 0xFF92400E),
    ),
    senderLight = aqSenderBase.map { lerp(it, Color.Black, 0.12f) },
    senderDark = aqSenderBase.map { lerp(it, aqWhite, 0.35f) },
    avatarLight = aqSenderBase.map { lerp(it, aqWhite, 0.85f) to lerp(it, Color.Black, 0.25f) },
    avatarDark = aqSenderBase.map { lerp(it, Color(0xFF161A22), 0.72f) to lerp(it, aqWhite, 0.45f) },
)
