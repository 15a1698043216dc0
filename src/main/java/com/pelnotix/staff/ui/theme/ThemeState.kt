package com.pelnotix.staff.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.pelnotix.staff.data.Store

/**
 * Process-wide theme settings: a single source of truth for the accent / mode / font-scale /
 * wallpaper values that every composable reads. Switching a value triggers a recompose in any
 * reading composable.
 *
 * Persisted through [Store].
 */
object ThemeState {

    val palette: AqPalette get() = aqPaletteIndigoPearl

    var accent: String by mutableStateOf(palette.defaultAccent)

    // 'system' | 'light' | 'dark'
    var mode: String by mutableStateOf("light")

    // the phone's own dark-mode setting — used when `mode` is 'system'
    var systemDark: Boolean by mutableStateOf(false)

    var fontScale: Float by mutableStateOf(1f)

    // 'plain' | 'dots' | 'gradient'
    var wallpaper: String by mutableStateOf("dots")

    var reducedMotion: Boolean by mutableStateOf(false)

    /**
     * Any mode other than dark or light, including system, follows the phone setting.
     */
    val isDark: Boolean get() = when (mode) {
        "dark" -> true
        "light" -> false
        else -> systemDark
    }

    val options: List<ThemeAccentOption> get() = palette.accents

    /**
     * An unknown key falls back to the palette's default accent, then to the first option.
     * options[0] throws if the palette has no accents.
     */
    fun optionFor(key: String): ThemeAccentOption =
        options.firstOrNull { it.key == key }
            ?: options.firstOrNull { it.key == palette.defaultAccent }
            ?: options[0]

    val accentColors: ThemeAccentColors get() = optionFor(accent).let { if (isDark) it.dark else it.light }

    val neutrals: ThemeNeutrals get() = if (isDark) palette.dark else palette.light

    val senderColors: List<Color> get() = if (isDark) palette.senderDark else palette.senderLight

    val avatarPalette: List<Pair<Color, Color>> get() = if (isDark) palette.avatarDark else palette.avatarLight

    fun setAccent(store: Store, key: String) {
        // The key is normalised through optionFor, so an unknown key is saved as a real option
        // key.
        val v = optionFor(key).key
        accent = v
        store.themeAccent = v
    }

    fun setMode(store: Store, value: String) {
        // Any value other than light or dark is stored as system.
        val v = when (value) { "light", "dark" -> value; else -> "system" }
        mode = v
        store.themeMode = v
    }

    fun setFontScale(store: Store, value: Float) {
        fontScale = value
        store.fontScale = value
    }

    fun setWallpaper(store: Store, value: String) {
        val v = when (value) { "plain", "gradient" -> value; else -> "dots" }
        wallpaper = v
        store.chatWallpaper = v
    }

    /**
     * Seeds only *missing* mode/accent keys with the defaults, never overwriting an existing
     * choice. Runs at most once per process.
     */
    fun applyFreshInstallDefaults(context: Context) {
        if (freshDefaultsChecked) return
        // This is set before the try, so a failed read is not retried later in the process.
        freshDefaultsChecked = true
        try {
            val prefs = context.applicationContext.getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE)
            // A missing mode starts as light here, while an unrecognised stored mode loads as
            // system.
            if (!prefs.contains(KEY_MODE)) mode = MODE_DEFAULT
            if (!prefs.contains(KEY_ACCENT)) accent = palette.defaultAccent
        } catch (_: Exception) { /* best-effort */ }
    }
    private var freshDefaultsChecked = false
    /**
     * These must match the names Store saves under, or contains() never sees a saved choice.
     */
    private const val KEY_MODE = "theme_mode"
    private const val KEY_ACCENT = "theme_accent"

    /**
     * Each setter also writes to Store, so a reset is saved immediately.
     */
    fun reset(store: Store) {
        setAccent(store, ACCENT_DEFAULT)
        setMode(store, "light")
        setFontScale(store, 1f)
        setWallpaper(store, "dots")
    }

    /** Reads the persisted accent, mode, font scale and wallpaper out of [Store]. */
    fun load(store: Store, phoneInDarkMode: Boolean) {
        // systemDark is never persisted. It comes from the caller on each load.
        systemDark = phoneInDarkMode
        accent = optionFor(store.themeAccent).key
        mode = when (store.themeMode) { "light" -> "light"; "dark" -> "dark"; else -> "system" }
        val scale = store.fontScale
        // Scales outside 0.8–1.4 fall back to 1, so a stored 1.6 or 0.5 loads as 1.0.
        fontScale = if (scale < 0.8f || scale > 1.4f) 1f else scale
        wallpaper = when (store.chatWallpaper) {
            "plain" -> "plain"
            "gradient" -> "gradient"
            else -> "dots"
        }
    }

    // 'system' | 'light' | 'dark'
    const val MODE_SYSTEM = "system"
    const val MODE_LIGHT = "light"
    const val MODE_DARK = "dark"

    const val WALLPAPER_PLAIN = "plain"
    const val WALLPAPER_DOTS = "dots"
    const val WALLPAPER_GRADIENT = "gradient"

    const val MODE_DEFAULT = "light"
    private const val STORE_PREFS = "pelnotix"
    val ACCENT_DEFAULT: String get() = palette.defaultAccent
}
