package com.pelnotix.staff.ui.theme

/**
 * One swappable accent preset with its light and dark color sets.
 */
class ThemeAccentOption(
    val key: String,
    val label: String,
    val light: ThemeAccentColors,
    val dark: ThemeAccentColors,
)
