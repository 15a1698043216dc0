/*
 * UI tests of SearchScreen signed in as staff, using seeded chats plus messages added through
 * server.customerMessage. Typing triggers searches, the keyboard action saves a recent query, and
 * the filter chips narrow the results. Navigation goes through loggingNav, which records each
 * destination as a string the test compares. The second test pages past the first page with Show
 * more.
 */
package com.pelnotix.staff.ui.search

import android.content.Context
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.ui.hasClickLabel
import com.pelnotix.staff.ui.loggingNav
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search all chats and messages, save the query, filter, page and open a result, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The screen has a single text field, so one matcher finds it.
     */
    private fun field() = rule.onNode(hasSetTextAction())
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun typingSearchesAndAResultOpensItsChatAtTheMessage() {
        signIn(STAFF, password(STAFF))
        // The seeded message and group are looked up under the lock by their content, so their ids
        // come from the server.
        val (msg, group) = synchronized(server.state) {
            server.state.msgs.values.first { it.body == "Hi, is my order #1042 shipped?" } to server.state.groups.values.first { it.name == "Launch crew" }
        }
        val log = mutableListOf<String>()
        // Every navigation is appended to log as kind:chatId:messageId.
        show { SearchScreen(loggingNav(log)) }
        rule.onNodeWithText("Search everything").assertExists()
        rule.onNodeWithText("Search messages, chats, groups").assertExists()
        // A single character leaves the empty prompt in place, and no search runs.
        field().performTextInput("o")
        rule.onNodeWithText("Search everything").assertExists()
        field().performTextInput("rder")
        // With "order" typed, exactly one message matches.
        waitFor { shows("1 message") }

        // The keyboard's Search saves the query for this user; the recent row runs it again.
        field().performImeAction()
        // The saved query is stored in the "aq_search" preferences under "recent_3", a key that
        // names the user.
        waitFor { app.getSharedPreferences("aq_search", Context.MODE_PRIVATE).getString("recent_3", null) == "order" }
        field().performTextClearance()
        // An emptied field shows the recent searches list, which includes the row for "order".
        waitFor { shows("Recent searches") }
        rule.onNode(hasClickLabel("Search for order")).performClick()
        waitFor { shows("1 message") }

        rule.onNodeWithText("Groups").performClick()
        // Under the Groups filter the same query has no hit, and a hint suggests switching back to
        // All.
        waitFor { shows("Nothing matches \u201corder\u201d") }
        rule.onNodeWithText("Nothing in your groups. Try All, another word, or a name.").assertExists()
        rule.onNodeWithText("All").performClick()
        waitFor { shows("1 message") }
        rule.onNode(hasClickLabel("Show in chat")).performClick()
        // The hit opens its direct chat positioned at the matched message.
        assertEquals(listOf("direct:${msg.convId}:${msg.id}"), log)

        field().performTextReplacement("launch")
        waitFor { rule.onAllNodes(hasClickLabel("Open Launch crew")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasClickLabel("Open Launch crew")).performClick()
        // A group result carries no message, so its third part is 0.
        assertEquals("group:${group.id}:0", log.last())
    }

    @Test fun showMoreAppendsTheNextPage() {
        signIn(STAFF, password(STAFF))
        // 31 matching messages exceed one page of 30, so the count first reads "30 messages or
        // more".
        repeat(31) { server.customerMessage(2, "fox sighting $it") }
        show { SearchScreen(loggingNav(mutableListOf())) }
        field().performTextInput("fox")
        waitFor { shows("30 messages or more") }
        // Scrolls the lazy list to the footer item keyed "more", which holds the button.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("more")
        rule.onNodeWithText("Show more").performClick()
        waitFor { !shows("Show more") }
        // Scrolls back to the item keyed "hits-h" before waiting for the updated count.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("hits-h")
        // A spinner takes the button's place at once; the count changes when the next page has come.
        waitFor { shows("31 messages") }
        rule.onNodeWithText("31 messages").assertExists()
    }
}
