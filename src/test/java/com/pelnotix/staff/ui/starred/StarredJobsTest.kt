/*
 * Compose tests under Robolectric for the starred-messages screen. The first stars a direct
 * message through the API and shows the all-chats list with a logging navigator. It then unstars
 * from the card, undoes, and taps the text to open the chat. The second scopes the screen to a
 * group that has no stars. Server star flags are read under the server state's lock.
 */
package com.pelnotix.staff.ui.starred

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.setStar
import com.pelnotix.staff.ui.loggingNav
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starred messages, all or for one chat: list, unstar with undo, open the chat at the message. */
@RunWith(RobolectricTestRunner::class)
class StarredJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads the server's star flag for user 3 on a direct message, under the same lock the server
     * uses.
     */
    private fun starred(id: Long) = synchronized(server.state) { server.state.isStarred(server.state.users[3]!!, "direct", id) }

    @Test fun starredListUnstarsWithUndoAndOpensTheChatAtTheMessage() {
        signIn(STAFF, password(STAFF))
        val body = "Yes, it left the warehouse this morning."
        val m = synchronized(server.state) { server.state.msgs.values.first { it.body == body } }
        runBlocking { app.api.setStar("direct", m.id, starred = true) }
        val log = mutableListOf<String>()
        show { StarredScreen(null, 0L, loggingNav(log)) }
        waitFor { shows(body) }
        rule.onNodeWithText("Ali Khan").assertExists()

        rule.onNodeWithContentDescription("Remove star").performClick()
        // Both the server flag and the row must be gone before Undo is tapped, and both must
        // return after it.
        waitFor { !starred(m.id) && !shows(body) }
        rule.onNodeWithText("Undo").performClick()
        waitFor { starred(m.id) && shows(body) }

        // The card's middle holds its star button: the tap goes to the message text.
        rule.onNodeWithText(body, useUnmergedTree = true).performClick()
        // The navigator logs the chat kind, conversation id and message id, so this shows the tap
        // opens the direct chat at the starred message.
        assertEquals(listOf("direct:${m.convId}:${m.id}"), log)
    }

    @Test fun aChatWithoutStarsShowsTheEmptyState() {
        signIn(STAFF, password(STAFF))
        val group = synchronized(server.state) { server.state.groups.values.first().id }
        // A chat kind and group id narrow the screen to that one chat, which has no starred
        // messages here.
        show { StarredScreen("group", group, loggingNav(mutableListOf())) }
        waitFor { shows("No starred messages") }
        rule.onNodeWithText("In this chat").assertExists()
    }
}
