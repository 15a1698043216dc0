package com.pelnotix.staff.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Compose-friendly access to the **active palette's** colors, for places that
 * can't read theme values from composition scope — top-level helpers,
 * shape/brush builders, composed modifiers.
 *
 * Each property resolves against [ThemeState] at call time.
 */
@Stable
object Aq {
    /**
     * Both are getters, so every property below re-reads ThemeState on each access and follows a
     * palette swap; caching either value would pin the palette that was active at first read.
     */
    private val a get() = ThemeState.accentColors
    private val n get() = ThemeState.neutrals

    // --- Brand / green family ---
    val ink get() = a.ink
    val ink2 get() = a.ink2
    val teal get() = a.teal
    val tealDark get() = a.tealDark
    val tealTint get() = a.tealTint
    val tealSoft get() = a.tealSoft
    val mint get() = a.mint

    // --- Surfaces (neutrals + accent for the chat canvas) ---
    val sand get() = n.bg                     // Page / screen background
    val card get() = n.surface                // Card surface
    /**
     * The gradient wallpaper uses its top color as a flat fill here. Every other value, including
     * an unknown one, falls back to the plain wallpaper color.
     */
    val chatBg: Color get() = if (ThemeState.wallpaper == "gradient") n.wallpaperTop else n.wallpaper
    /**
     * Dots are drawn only for the "dots" wallpaper, tinted with the accent doodle at the neutrals'
     * opacity. Otherwise this is transparent, so callers can always paint it.
     */
    val chatDot: Color get() = if (ThemeState.wallpaper == "dots") a.doodle.copy(alpha = n.doodleOpacity) else Color.Transparent
    val white get() = Color(0xFFFFFFFFL)      // Always pure white

    // --- Status ---
    val amber get() = n.warning
    val amberTint get() = n.warningTint
    val amberDark get() = n.warningText
    val tickBlue get() = n.tickRead
    val tickGrey get() = n.tickSent
    val danger get() = n.danger
    val dangerTint get() = n.dangerTint
    val badge get() = a.badge

    // --- Neutral structure ---
    val text get() = n.textPrimary
    val muted get() = n.textSecondary
    val border get() = n.border
    val border2 get() = n.hairline            // Fainter divider / outline
    val divider get() = n.divider
    val online get() = n.online               // Online presence dot
    val guestBg get() = n.surfaceSunken
    val guestFg get() = n.textSecondary
    val voiceWave get() = a.tealDark.copy(alpha = 0.35f) // Idle voice-note waveform bars

    // --- Info ---
    val blueTint get() = n.infoTint
    val blueDark get() = n.infoText

    // --- Neutrals (theme-neutral, not the accent) ---
    val scrim get() = n.scrim

    // --- Content on fixed-polarity furniture ---
    val onAccent get() = a.onAccent
    val onInk get() = n.onHero                // Foreground on the hero
    val onInkMuted get() = n.onHeroMuted

    // --- Chat thread surfaces ---
    val isDark get() = ThemeState.isDark
    val surface get() = n.surface
    val surface2 get() = n.cardTone
    val surfaceElevated get() = n.surfaceRaised
    val bubbleIn get() = n.bubbleIn           // Received bubble
    val bubbleInText get() = n.bubbleInText
    val bubbleOut get() = a.mint              // Sent bubble base (accent swatch)
    val bubbleOutText get() = a.ownText
    val bubbleMeta get() = n.bubbleInTime
    val heroStart get() = a.ink
    val heroEnd get() = a.hero2
    val glass get() = n.glassBg               // Glass surface fill
    val glassBorder get() = n.glassBorder
    val shimmer get() = n.skeletonShine       // Skeleton shine band
    val mention get() = a.tealDark            // @mention highlight
    val mentionBg get() = a.tealSoft
    val pinned get() = a.teal
    val link get() = a.tealDark               // Inline link color
    val tombstone get() = n.textMuted
    val success get() = n.success
    val warning get() = n.warning

    // --- Theme-aware values ---
    val anonAvatarBg get() = if (ThemeState.isDark) n.surfaceRaised else n.surfaceSunken
    val anonAvatarFg get() = n.textMuted

    /** Deterministic per-sender color from the active palette; secondary text when the palette has none. */
    fun member(index: Int): Color {
        val palette = ThemeState.senderColors
        if (palette.isEmpty()) return n.textSecondary
        return palette[Math.floorMod(index, palette.size)]
    }

    /** 12-bucket index from a sender's stable id. */
    fun memberIndex(seed: Long): Int = Math.floorMod((seed xor (seed ushr 32)).toInt() * 31 + 7, 12)

    /** Same 12-bucket space from a stable key. */
    fun memberIndex(key: String): Int = Math.floorMod(key.hashCode(), 12)

    // Semantic neutrals as named accessors over the live palette.
    val surfaceRaised get() = n.surfaceRaised
    val surfaceSunken get() = n.surfaceSunken
    val textMuted get() = n.textMuted
    val hairline get() = n.hairline

    // Palette accessors, resolved against the active accent colors and neutrals.
    val accent get() = a.teal
    val accentStrong get() = a.accentStrong
    val accentText get() = a.tealDark
    val accentSoft get() = a.tealTint
    val accentSofter get() = a.tealSoft
    // Secondary accent; falls back to teal when the palette leaves it unspecified.
    val secondary get() = if (n.secondary == Color.Unspecified) a.teal else n.secondary
    val secondaryTint get() = if (n.secondaryTint == Color.Unspecified) a.tealTint else n.secondaryTint
    val secondaryText get() = if (n.secondaryText == Color.Unspecified) a.tealDark else n.secondaryText
    val onHero get() = n.onHero                    // text/icon on the hero background
    val onHeroMuted get() = n.onHeroMuted
    val onBubbleOwn get() = a.ownText
    val bubbleOwnTime get() = a.ownTime
    val bubbleOwnQuoteBar get() = a.ownQuoteBar
    val bubbleOwnQuoteBg get() = a.ownQuoteBg
    val bubbleOwnLink get() = a.ownLink
    val bubbleOwnEnd get() = a.bubbleEnd
    val bubbleInTime get() = n.bubbleInTime
    val bubbleInQuoteBar get() = a.inQuoteBar
    val bubbleInQuoteBg get() = a.inQuoteBg
    val bubbleInLink get() = a.inLink
    val tickOwnSent get() = a.tickOwnSent
    val tickOwnDelivered get() = a.tickOwnDelivered
    val tickOwnRead get() = a.tickOwnRead
    val tickSent get() = n.tickSent
    val tickDelivered get() = n.tickDelivered
    val tickRead get() = n.tickRead
    val badgeText get() = a.badgeText
    val onlineRing get() = n.onlineRing
    // verified-tick glyph
    val verified get() = n.verified
    // star cue, separate from `warning`/`amber`
    val star get() = n.star
    val dangerText get() = n.dangerText
    val warningTint get() = n.warningTint
    val warningText get() = n.warningText
    val successTint get() = n.successTint
    val successText get() = n.successText
    val info get() = n.info
    val infoTint get() = n.infoTint
    val infoText get() = n.infoText
    val pillBg get() = n.pillBg
    val pillText get() = n.pillText
    val pillBorder get() = n.pillBorder
    val glassBg get() = n.glassBg
    /**
     * The palette stores blur as a bare number; it is read here as dp.
     */
    val glassBlur get() = n.glassBlur.dp
    val skeletonBase get() = n.skeletonBase
    val skeletonShine get() = n.skeletonShine
    val wallpaper get() = n.wallpaper
    val wallpaperTop get() = n.wallpaperTop
    val wallpaperBottom get() = n.wallpaperBottom
    val doodle get() = a.doodle
    val doodleOpacity get() = n.doodleOpacity

    // Gradient brushes — palette-bound (rebuilt live from the active colors).
    val heroGlow get() = a.heroGlow
    val heroGlow2 get() = n.heroGlow2
    /**
     * Each read builds a new Brush from the current colors. Offset.Infinite stretches the gradient
     * to the far corner of whatever area it fills, with stops at 0, 0.52 and 1.
     */
    val heroBrush: Brush
        get() = Brush.linearGradient(
            0f to a.ink,
            0.52f to a.ink2,
            1f to a.hero2,
            start = Offset.Zero, end = Offset.Infinite,
        )
    val bubbleOwnBrush: Brush
        get() = Brush.linearGradient(
            listOf(a.mint, a.bubbleEnd), start = Offset.Zero, end = Offset.Infinite,
        )
    val fabBrush: Brush
        get() = Brush.linearGradient(
            listOf(a.mint, a.bubbleEnd), start = Offset.Zero, end = Offset.Infinite,
        )

    // Per-sender color lists / avatar palettes.
    val senderColors get() = ThemeState.senderColors
    val avatarPalette get() = ThemeState.avatarPalette

    /** Themed avatar initial-circle (bg, fg) for this seed — palette-bound, so reading
     * `Aq.avatarColors(seed)` inside a composable recomposes on a palette swap. */
    fun avatarColors(seed: Long): Pair<Color, Color> {
        val p = ThemeState.avatarPalette
        return p[Math.floorMod(((seed xor (seed ushr 32)).toInt()), p.size)]
    }

    // Structural booleans / flags (no color — behaviour switches).
    val heroHeaders get() = ThemeState.palette.heroHeaders

    /**
     * This uses the same Unspecified fallback as secondaryText.
     */
    val unreadTime get() = if (n.secondaryText == Color.Unspecified) a.tealDark else n.secondaryText
    /** Success/danger/warning text of the palette's dark slot, lifted 45% toward
     *  white for glyphs and strokes drawn on the hero. */
    val onHeroPositive: Color get() = themeTowardWhite(ThemeState.palette.dark.successText, 0.45f)
    val onHeroNegative: Color get() = themeTowardWhite(ThemeState.palette.dark.dangerText, 0.45f)
    val onHeroWarning: Color get() = themeTowardWhite(ThemeState.palette.dark.warningText, 0.45f)
    /**
     * This is a fixed black overlay at alpha 0x2E, about 18%, and does not follow the palette.
     */
    val heroTile get() = Color(0x2E000000)
    val heroTileBorder get() = n.onHero.copy(alpha = 0.14f)
}
