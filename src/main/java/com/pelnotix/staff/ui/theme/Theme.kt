/*
 * Builds the app's root Material 3 theme from the Aq colour tokens and ThemeState. On each
 * composition, PelnotixTheme copies the system dark setting and the animator-scale check into
 * ThemeState, then reads ThemeState.isDark to choose a colour scheme. It also multiplies the
 * font scale by the user's setting. After each successful composition it styles the host Activity
 * window. The ThemeState writes come before isDark() is read, so the scheme chosen in a pass
 * reflects that pass's system values.
 */
package com.pelnotix.staff.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.view.Window
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * Content colour for bars; unspecified unless a bar provides one.
 */
val LocalAqBarContentColor: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Unspecified }

/**
 * Corner radii rise from 6dp to 24dp across the five Material size steps, and one shared instance
 * is passed to MaterialTheme on every composition.
 */
private val themeShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Moves each RGB channel linearly toward 1 by t and forces alpha to 1. For example, red 0.2 with t
 * 0.5 gives 0.2 + 0.8 × 0.5 = 0.6; t 0 keeps the channels unchanged and t 1 gives opaque white.
 */
internal fun themeTowardWhite(c: Color, t: Float): Color =
    Color(
        (c.red + (1f - c.red) * t),
        (c.green + (1f - c.green) * t),
        (c.blue + (1f - c.blue) * t),
        1f
    )

/**
 * Both branches pass the same tokens except surfaceBright, which is surfaceRaised in dark and the
 * plain surface in light. Any role not listed keeps the defaults of darkColorScheme or
 * lightColorScheme, so those defaults are the only other difference between the two modes.
 */
private fun themeScheme(dark: Boolean): ColorScheme {
    val primaryTint = Aq.surface
    // hero and onHero swap between the text and surface colours by mode, so the inverse surface
    // pair always contrasts with the normal surface.
    val hero = if (dark) Aq.surfaceRaised else Aq.text
    val onHero = if (dark) Aq.text else Aq.surface
    // Only the chosen accent's dark.tealDark is used, and it becomes inversePrimary in both light
    // and dark modes.
    val accent = ThemeState.optionFor(ThemeState.accent)
    val secondaryTint = accent.dark.tealDark

    return if (dark) darkColorScheme(
        primary = Aq.teal, onPrimary = Aq.onAccent, primaryContainer = Aq.tealTint, onPrimaryContainer = Aq.tealDark,
        inversePrimary = secondaryTint,
        secondary = Aq.secondary, onSecondary = Aq.onAccent, secondaryContainer = Aq.secondaryTint, onSecondaryContainer = Aq.secondaryText,
        tertiary = Aq.info, onTertiary = Aq.onHero, tertiaryContainer = Aq.infoTint, onTertiaryContainer = Aq.infoText,
        background = Aq.sand, onBackground = Aq.text,
        surface = primaryTint, onSurface = Aq.text, surfaceVariant = Aq.surfaceSunken, onSurfaceVariant = Aq.muted,
        surfaceTint = Aq.teal,
        inverseSurface = hero, inverseOnSurface = onHero,
        error = Aq.danger, onError = Aq.onHero, errorContainer = Aq.dangerTint, onErrorContainer = Aq.dangerText,
        outline = Aq.border2, outlineVariant = Aq.border,
        scrim = Aq.scrim,
        surfaceBright = Aq.surfaceRaised,
        surfaceContainer = Aq.surfaceRaised,
        surfaceContainerHigh = Aq.surfaceRaised,
        surfaceContainerHighest = Aq.surfaceRaised,
        surfaceContainerLow = primaryTint,
        surfaceContainerLowest = Aq.surfaceSunken,
        surfaceDim = Aq.sand
    ) else lightColorScheme(
        primary = Aq.teal, onPrimary = Aq.onAccent, primaryContainer = Aq.tealTint, onPrimaryContainer = Aq.tealDark,
        inversePrimary = secondaryTint,
        secondary = Aq.secondary, onSecondary = Aq.onAccent, secondaryContainer = Aq.secondaryTint, onSecondaryContainer = Aq.secondaryText,
        tertiary = Aq.info, onTertiary = Aq.onHero, tertiaryContainer = Aq.infoTint, onTertiaryContainer = Aq.infoText,
        background = Aq.sand, onBackground = Aq.text,
        surface = primaryTint, onSurface = Aq.text, surfaceVariant = Aq.surfaceSunken, onSurfaceVariant = Aq.muted,
        surfaceTint = Aq.teal,
        inverseSurface = hero, inverseOnSurface = onHero,
        error = Aq.danger, onError = Aq.onHero, errorContainer = Aq.dangerTint, onErrorContainer = Aq.dangerText,
        outline = Aq.border2, outlineVariant = Aq.border,
        scrim = Aq.scrim,
        surfaceBright = primaryTint,
        surfaceContainer = Aq.surfaceRaised,
        surfaceContainerHigh = Aq.surfaceRaised,
        surfaceContainerHighest = Aq.surfaceRaised,
        surfaceContainerLow = primaryTint,
        surfaceContainerLowest = Aq.surfaceSunken,
        surfaceDim = Aq.sand
    )
}

/**
 * Unwraps the baseContext chain until it reaches an Activity. It returns null as soon as it meets
 * a context that is not a ContextWrapper, for example a bare non-Activity context.
 */
private fun themeFindActivity(context: Context): Activity? {
    var c = context
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/**
 * Styles the window background and system bar icons for the current theme; does nothing
 * when there is no Activity window.
 */
private fun themeApplySystemBars(view: View, dark: Boolean) {
    val window: Window = themeFindActivity(view.context)?.window ?: return
    // Match the window background to the theme
    window.setBackgroundDrawable(ColorDrawable(ThemeState.neutrals.bg.toArgb()))
    // The status bar gets the light appearance only when hero headers are off and the theme is
    // light. For example, light mode with heroHeaders on gives false, while the navigation bar
    // depends on dark mode alone.
    WindowCompat.getInsetsController(window, view).apply {
        isAppearanceLightStatusBars = !ThemeState.palette.heroHeaders && !dark
        isAppearanceLightNavigationBars = !dark
    }
}

/**
 * Reports whether the system animator duration scale is set to zero.
 */
private fun themeSystemReducedMotion(context: Context): Boolean =
    try {
        // An animator scale of 0 means animations are turned off.
        Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    } catch (_: Exception) { false }

/**
 * Root Material 3 theme of the app: colour scheme, shapes, typography and font scale.
 */
@Composable
fun PelnotixTheme(content: @Composable () -> Unit) {
    // Mirror the system dark setting into ThemeState.
    val systemDark = isSystemInDarkTheme()
    // The value is assigned only when it changed, so an unchanged system value is not written
    // again on every recomposition.
    if (ThemeState.systemDark != systemDark) ThemeState.systemDark = systemDark
    val context = LocalContext.current
    // This runs on every composition and before isDark() is read, so anything it sets already
    // applies to this pass.
    ThemeState.applyFreshInstallDefaults(context)
    // Capture OS reduced motion
    val systemReducedMotion = remember(context) { themeSystemReducedMotion(context) }
    // The value on the right is remembered per context, so a later change to the system animator
    // setting is copied here only after the context changes.
    if (ThemeState.reducedMotion != systemReducedMotion) ThemeState.reducedMotion = systemReducedMotion

    // This is read after systemDark and reducedMotion have been updated above, so it sees this
    // composition's system values.
    val dark = ThemeState.isDark
    val colorScheme = themeScheme(dark)
    // Apply user font scale
    val baseDensity = LocalDensity.current
    // Pixel density is kept and only fontScale is multiplied. For example, a system scale of 1.15
    // and a user scale of 1.2 give 1.38, so sp text grows while dp sizes stay the same.
    val density = Density(
        density = baseDensity.density,
        fontScale = baseDensity.fontScale * ThemeState.fontScale
    )
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the window background and bar icons
    // follow each change of dark, neutrals or palette.
    SideEffect {
        // In the layout preview, isInEditMode is true and window styling is skipped.
        if (!view.isInEditMode) themeApplySystemBars(view, dark)
    }
    // The scaled Density is provided outside MaterialTheme, so the theme and all content below it
    // measure text with the combined font scale.
    CompositionLocalProvider(LocalDensity provides density) {
        // Provide colour scheme, shapes and typography down the tree
        MaterialTheme(colorScheme = colorScheme, shapes = themeShapes,
            typography = remember { aqTypography() }) {
            // Default content colour for text that doesn't set its own
            androidx.compose.runtime.CompositionLocalProvider(
                LocalContentColor provides Aq.text,
            ) { content() }
        }
    }
}

/**
 * Applies the chat wallpaper background.
 */
fun Modifier.themeChatBackground(): Modifier = this.chatWallpaper()
