/*
 * Drives the link-name editor end to end under Robolectric: a staff sign-in, the screen shown
 * through the base class, text typed into its one editable field, then a wait for the check result
 * that follows a pause in typing. A name the server already holds is refused. A free name is typed
 * in mixed case with a space and symbols, then saved through a confirm step. It is read back
 * through the API, where the previous name remains as an alias.
 */
package com.pelnotix.staff.ui.slug

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.mySlug
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** My public link name, checked while I type and saved, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SlugJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The check waits for a pause in typing, on the main looper's clock, which only moves when told. */
    private fun afterPause(text: String) = rule.waitUntil(30_000) {
        // Each poll moves the paused main looper on by 100 ms, so the pause timer fires after
        // enough polls. The text is checked after every step, within the 30-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); seen(text)
    }

    @Test fun aTakenNameIsRefusedAndAFreeOneIsSaved() {
        signIn(STAFF, password(STAFF))
        show { SlugScreen(onBack = {}) }
        rule.waitUntil(30_000) { seen("This is your current link name.") }
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("Olivia")
        afterPause("This link is taken.")

        // The saved value below is this text cleaned: lower case, the space and underscore turned
        // into hyphens, the trailing mark dropped.
        field.performTextReplacement("Sam New_Name!")
        afterPause("Available")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Change it").performClick()
        rule.waitUntil(30_000) { seen("Your new link name is \"sam-new-name\"") }
        val info = runBlocking { app.api.mySlug() }
        assertEquals("sam-new-name", info.slug)
        // The replaced name stays reachable as the only alias.
        assertEquals(listOf("sam-staff"), info.aliases.map { it.slug })
        rule.waitUntil(30_000) { seen("Old links that still work") }
    }
}
