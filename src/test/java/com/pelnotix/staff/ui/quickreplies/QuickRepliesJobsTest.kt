/*
 * Runs the quick replies screen as a staff member and then as the owner. Each change is checked
 * against the replies saved for that user in server.state. saved keeps the stored order, so
 * comparing lists also checks that an edit keeps its place. The first test adds, edits, copies and
 * deletes a reply; the second adds 50 replies through the API, so the search field appears and the
 * server refuses one more.
 */
package com.pelnotix.staff.ui.quickreplies

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** List, search, add, edit, copy and delete quick replies on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class QuickRepliesJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * True as soon as any node shows the text.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads one user's saved texts in stored order while holding the state's lock.
     */
    private fun saved(user: Long) = synchronized(server.state) { server.state.quickReplies.filter { it.userId == user }.map { it.text } }
    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text))

    @Test fun addEditCopyAndDeleteQuickReplies() {
        signIn(STAFF, password(STAFF))
        show { QuickRepliesScreen(onBack = {}) }
        waitFor { shows("Your order is on its way.") }
        // With this few replies the search box is not shown.
        rule.onNodeWithText("Search your replies").assertDoesNotExist()

        rule.onNodeWithContentDescription("New quick reply").performClick()
        waitFor { shows("Type the answer you use often") }
        field("Type the answer you use often").performTextInput("We open at nine.")
        rule.onNodeWithText("Save").performClick()
        // Waits for the server copy and for exactly one node with that text.
        waitFor { "We open at nine." in saved(3) && rule.onAllNodesWithText("We open at nine.").fetchSemanticsNodes().size == 1 }

        rule.onNodeWithText("We open at nine.").performClick()
        waitFor { shows("Edit quick reply") }
        // The field is found by its current text, which is the reply being edited.
        field("We open at nine.").performTextReplacement("We open at ten.")
        field("We open at ten.").assertExists()
        rule.onNodeWithText("Save").performClick()
        // The edited reply keeps its place after the two replies that were there before it.
        waitFor { saved(3) == listOf("Thanks for reaching out! Let me check.", "Your order is on its way.", "We open at ten.") }

        // Index 0 is the first reply, the one the clipboard check expects.
        rule.onAllNodesWithContentDescription("Reply options")[0].performClick()
        rule.onNodeWithText("Copy text").performClick()
        // The snackbar waits for the one before it ("Quick reply saved") to time out on the compose clock.
        waitFor { rule.mainClock.advanceTimeBy(500); shows("Copied to clipboard") }
        // The clipboard holds the first reply's text.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals("Thanks for reaching out! Let me check.", clip)

        // Index 1 is the second reply, the one deleted below.
        rule.onAllNodesWithContentDescription("Reply options")[1].performClick()
        rule.onNodeWithText("Delete").performClick()
        waitFor { shows("Delete this quick reply?") }
        // This Delete is the dialog's confirm button, since the menu has closed.
        rule.onNodeWithText("Delete").performClick()
        waitFor { "Your order is on its way." !in saved(3) }
    }

    @Test fun searchShowsWithManyRepliesAndTheServersLimitShowsInTheSheet() {
        signIn(OWNER, password(OWNER))
        // Fifty replies reach the count the server stops at, as the last check shows.
        runBlocking { repeat(50) { app.api.addQuickReply("Canned answer $it") } }
        show { QuickRepliesScreen(onBack = {}) }
        waitFor { shows("Canned answer 0") }
        rule.onNodeWithText("Search your replies").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        waitFor { shows("No replies match") }

        rule.onNodeWithContentDescription("New quick reply").performClick()
        waitFor { shows("Type the answer you use often") }
        field("Type the answer you use often").performTextInput("One more")
        rule.onNodeWithText("Save").performClick()
        // The server's refusal shows in the sheet, and the saved count stays at 50.
        waitFor { shows("You have 50 quick replies already.") }
        assertEquals(50, saved(2).size)
    }
}
