/*
 * Drives the customers screen end to end against the in-process server. Each test signs in, builds
 * a CustomersViewModel and shows CustomersScreen through list, then taps through search, the info
 * sheet and the report dialog. Results are checked both on screen and in server.state. That state
 * is read under a lock on the same object the tests lock when they add rows.
 */
package com.pelnotix.staff.ui.customers

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelnotix.staff.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Customer

/** The customers list and its info sheet: note and block, labels, report. */
// Robolectric loops for good on a text field inside a dialog on a screen wider than 320dp
// (robolectric/robolectric#8460): the report dialog has one.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h914dp")
class CustomersJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Polls until at least one node carries the exact text; zero matches means keep waiting
     * instead of failing, as a single-node lookup would.
     */
    private fun seen(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls before clicking so that a button below the visible part of the sheet is brought on
     * screen first.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The !! makes an unknown id fail the test at once.
     */
    private fun customer(id: Long) = synchronized(server.state) { server.state.customers[id]!! }
    /**
     * Takes the first conversation of the customer and throws if the customer has none.
     */
    private fun convOf(id: Long) = synchronized(server.state) { server.state.convs.values.first { it.customerId == id }.id }

    /** Shows the customers list of a signed-in user with a view model made as the screen makes it. */
    private fun list(email: String, onOpenChat: (Long) -> Unit = {}): CustomersViewModel {
        signIn(email, password(email))
        // The view model is made here and passed in, so a test can read its state directly, as the
        // label test does.
        val vm = CustomersViewModel(app)
        show { CustomersScreen(onBack = {}, onOpenChat = onOpenChat, viewModel = vm) }
        // Waiting for a seeded row means the first page is shown before any test step runs.
        seen("Ali Khan")
        return vm
    }

    @Test fun staffSearchesTheirCustomersAndOpensAChat() {
        // A customer of Sam's who never wrote: listed, but without a chat to open.
        synchronized(server.state) {
            // The arguments are a fresh id from nid, then 1 and 3, the same business and staff ids
            // CustomersRulesTest counts as the staff user's customers. No conversation is added,
            // so this customer has no chat to open.
            val c = Customer(server.state.nid(), 1, 3).apply { name = "Dana Doe" }
            server.state.customers[c.id] = c
        }
        var opened = 0L
        // The callback records the conversation id the screen passes when a row is tapped.
        list(STAFF) { opened = it }
        seen("Dana Doe")
        // Chen is the owner's customer.
        rule.onNodeWithText("Chen (wholesale)").assertDoesNotExist()

        // Bea is in Spain.
        rule.onNode(hasSetTextAction()).performTextInput("spain")
        // Waits for a row that does not match to disappear, which shows the filtered result is in
        // place before the tap.
        waitFor { rule.onAllNodesWithText("Ali Khan").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Bea Lopez").performClick()
        // The screen passes the conversation id of customer 2, not the customer id.
        assertEquals(convOf(2), opened)

        rule.onNodeWithContentDescription("Clear search").performClick()
        seen("Dana Doe")
        // Reset so that a second tap calling onOpenChat could be told apart from no call at all.
        opened = 0L
        rule.onNodeWithText("Dana Doe").performClick()
        seen("This customer has not started a chat yet.")
        // A customer without a conversation shows the message and leaves onOpenChat uncalled.
        assertEquals(0L, opened)

        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        // The empty-result text wraps the query in curly quotes.
        seen("Nothing matches \u201czzz\u201d")
    }

    @Test fun infoSheetSavesTheNoteAndBlocksAfterConfirming() {
        list(STAFF)
        rule.onNodeWithContentDescription("About Bea Lopez").performClick()
        seen("Private note")
        // Leading and trailing spaces are typed on purpose; the stored note below has them
        // trimmed.
        rule.onNode(hasSetTextAction() and hasText("Only staff can see this note")).performScrollTo().performTextInput("  Prefers email  ")
        click("Save note")
        // Waits for any note first and only then checks the trimmed value, so a slow save does not
        // fail the comparison.
        waitFor { customer(2).note != null }
        assertEquals("Prefers email", customer(2).note)
        seen("Note saved")

        click("Block customer")
        seen("Block Bea Lopez?")
        // Blocking happens only after the confirm dialog's Block button. The server flag is
        // checked before the sheet's new texts.
        rule.onNodeWithText("Block").performClick()
        waitFor { customer(2).blocked }
        seen("Customer blocked")
        seen("Unblock customer")
    }

    @Test fun infoSheetSetsTheCustomersLabels() {
        val vm = list(OWNER)
        rule.onNodeWithContentDescription("About Chen (wholesale)").performClick()
        // Matching on the checkbox role picks the label chip rather than any other node with the
        // same text.
        val chip = hasText("VIP") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)
        waitFor { rule.onAllNodes(chip).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(chip).performScrollTo().performClick()
        click("Save labels")
        waitFor { customer(3).labels.isNotEmpty() }
        // The chip toggled above maps to group id 1 on the server, and the list row then shows
        // that group's name.
        assertEquals(setOf(1L), customer(3).labels)
        seen("Labels saved")
        // The row in the list shows the saved label.
        assertEquals(listOf("VIP"), vm.state.value.items.first { it.customer.id == 3L }.customer.groups.map { it.name })
    }

    @Test fun reportGoesToTheOwnerWithItsReasonAndCanBlock() {
        list(STAFF)
        rule.onNodeWithContentDescription("About Ali Khan").performClick()
        click("Report to the owner")
        seen("Send report")
        rule.onNodeWithText("Spam").performClick()
        rule.onNode(hasSetTextAction() and hasText("Add details (optional)")).performTextInput("Sends links all day")
        rule.onNodeWithText("Also block this customer").performClick()
        rule.onNodeWithText("Send report").performClick()
        seen("Reported and blocked")
        // Reads the newest report on the server, the one just sent.
        val r = synchronized(server.state) { server.state.reports.last() }
        // The reason is stored as the lower-case code spam, while the chip shows Spam, and the
        // report is tied to the customer's conversation.
        assertEquals(listOf("spam", "Sends links all day", convOf(1)), listOf(r.reason, r.details, r.convId))
        assertTrue(customer(1).blocked)
        // The report dialog has closed after sending.
        rule.onNodeWithText("Send report").assertDoesNotExist()
    }
}
