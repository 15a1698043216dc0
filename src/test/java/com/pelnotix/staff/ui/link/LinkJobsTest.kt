/*
 * Exercises the chat link screen for a signed-in staff member. The first test checks that a custom
 * welcome, a starter button and an away message are saved and read back through the API, and that
 * the preview fills in sample names. The second checks that a save is refused while the user's
 * canEditWelcome flag in server.state is off. The third checks that the availability card toggles
 * manualOnline in the store and on the server. Each test starts from linkPage, which signs in,
 * shows the screen and waits for it to load.
 */
package com.pelnotix.staff.ui.link

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My chat link page and its availability card, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Editable nodes by position: 0 is the welcome text, and 1 and 2 are the starter and away
     * fields once a button row has been added, so the indices shift if fields move.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    private fun linkPage() {
        signIn(STAFF, password(STAFF))
        show { LinkScreen() }
        // The test takes this text as the sign that the link has loaded, so later clicks don't
        // land on an empty screen.
        rule.waitUntil(30_000) { seen("Use the team default") }
    }

    @Test fun ownMessagesAreSavedAndPreviewed() {
        linkPage()
        // Turning off the team default is what leads useDefault to be saved as false, as asserted
        // below.
        rule.onNodeWithText("Use the team default").performClick()
        field(0).performTextReplacement("Hi {customer_name}, {staff_name} here")
        rule.onNodeWithText("Add a button").performScrollTo().performClick()
        // The surrounding spaces don't survive the save: the server returns just "Prices".
        field(1).performTextReplacement("  Prices  ")
        field(2).performTextReplacement("Back at nine")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.waitUntil(30_000) { seen("Saved") }
        val link = runBlocking { app.api.myLink() }
        assertEquals(false, link.useDefault)
        assertEquals("Hi {customer_name}, {staff_name} here", link.welcomeMessage)
        assertEquals(listOf("Prices"), link.starters)
        assertEquals("Back at nine", link.awayMessage)
        // The preview fills the placeholders, here with the customer name Ali and the signed-in
        // staff member's name.
        assertEquals(true, seen("Hi Ali, Sam Staff here"))
    }

    @Test fun messagesTheOwnerLockedAreRefused() {
        linkPage()
        // Every read and change of server.state is made under its lock, and the user object is
        // changed in place.
        val me = synchronized(server.state) { server.state.users.values.first { it.email == STAFF } }
        synchronized(server.state) { me.canEditWelcome = false }
        try {
            rule.onNodeWithText("Save").performScrollTo().performClick()
            rule.waitUntil(30_000) { seen("The owner has locked your messages.") }
        } finally {
            // Restored in finally so the flag is back on even if the wait times out.
            synchronized(server.state) { me.canEditWelcome = true }
        }
    }

    @Test fun availabilityCardSetsMeAway() {
        linkPage()
        rule.onNodeWithText("You are online").performClick()
        // Both the label and the store must change, so the wait covers the local update as well as
        // the redraw.
        rule.waitUntil(30_000) { seen("You are away") && app.store.user?.manualOnline == false }
        // The server also records the away state, not only the store.
        assertEquals(false, runBlocking { app.api.me() }.user.manualOnline)
        rule.onNodeWithText("You are away").performClick()
        rule.waitUntil(30_000) { seen("You are online") && app.store.user?.manualOnline == true }
    }
}
