/*
 * Checks the appearance screen against ThemeState and the app's store. The first test taps each
 * choice on screen, then calls ThemeState.load as a fresh start would, so the assertions read what
 * was written to the store rather than what is only held in memory. The second test writes values
 * outside the known choices into the store and checks that they load as defaults. Both tests end
 * with the store reset to its defaults.
 */
package com.pelnotix.staff.ui.appearance

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.ui.theme.ThemeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The look of the app: each choice applies at once and is kept in the store. */
@RunWith(RobolectricTestRunner::class)
class AppearanceJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun choicesApplyAtOnceAreKeptAndReset() {
        val store = app.store
        show { AppearanceScreen(onBack = {}) }
        // Any accent other than the current one, so that tapping it is a real change.
        val accent = ThemeState.options.first { it.key != ThemeState.accent }
        rule.onNodeWithText("Dark").performClick()
        // Accent swatches have no text, so they are found by their content description.
        rule.onNodeWithContentDescription("${accent.label} accent").performScrollTo().performClick()
        rule.onNodeWithText("Large").performScrollTo().performClick()
        rule.onNodeWithText("Gradient").performScrollTo().performClick()
        rule.waitForIdle()
        // Dark mode takes effect at once, before any reload.
        assertTrue(ThemeState.isDark)
        // What the next start reads back.
        ThemeState.load(store, phoneInDarkMode = false)
        assertEquals(listOf("dark", accent.key, "gradient"), listOf(ThemeState.mode, ThemeState.accent, ThemeState.wallpaper))
        // The "Large" choice is stored as a font scale of 1.15.
        assertEquals(1.15f, ThemeState.fontScale, 0.001f)

        rule.onNodeWithText("Reset to defaults").performScrollTo().performClick()
        rule.waitForIdle()
        // The phone is dark now, yet the mode loads as "light", so reset stores an explicit light
        // mode rather than following the phone.
        ThemeState.load(store, phoneInDarkMode = true)
        assertEquals(listOf("light", ThemeState.ACCENT_DEFAULT, "dots"), listOf(ThemeState.mode, ThemeState.accent, ThemeState.wallpaper))
        assertEquals(1f, ThemeState.fontScale, 0.001f)
    }

    @Test fun storedValuesOutsideTheChoicesLoadAsDefaults() {
        val store = app.store
        // None of these is one of the offered choices: the mode, the accent, the font scale and
        // the wallpaper.
        store.themeMode = "sepia"; store.themeAccent = "no-such-accent"; store.fontScale = 1.6f; store.chatWallpaper = "stars"
        ThemeState.load(store, phoneInDarkMode = true)
        assertEquals(listOf("system", ThemeState.ACCENT_DEFAULT, "dots"), listOf(ThemeState.mode, ThemeState.accent, ThemeState.wallpaper))
        assertEquals(1f, ThemeState.fontScale, 0.001f)
        assertTrue(ThemeState.isDark) // "system" follows the phone
        // Puts the store back to its defaults.
        ThemeState.reset(store)
    }
}
