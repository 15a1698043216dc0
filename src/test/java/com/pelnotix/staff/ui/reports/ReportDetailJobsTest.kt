/*
 * UI tests of ReportDetailScreen through an empty Compose rule, signing in as staff or owner and
 * seeding reports through app.api. Each test clicks chips, buttons and confirm dialogs. It checks
 * the on-screen toasts and then the result on the server, through app.api or under server.state's
 * lock. The helpers step the compose main clock while polling, so debounced and timed UI keeps
 * moving. The second test keeps the report id in Compose state, so changing the id makes the same
 * screen load another report.
 */
package com.pelnotix.staff.ui.reports

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.ownerReport
import com.pelnotix.staff.data.ownerReports
import com.pelnotix.staff.data.reportConversation
import com.pelnotix.staff.data.reportGroup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner handles one report: status, note, the account actions and the chats, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReportDetailJobsTest : StandInTest() {
    /**
     * The rule starts with no content: the screen comes from show, and the rule supplies node
     * lookups and the main clock.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Uses onAllNodes, so zero or several matches give false or true instead of throwing.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Search's debounce and the snackbars' timeouts run on the compose clock: it is moved on while waiting. */
    private fun waitForText(text: String) = waitFor { rule.mainClock.advanceTimeBy(50); shows(text) }

    /**
     * Matches only clickable nodes, so plain labels with the same text are skipped, and scrolls
     * the node into view before clicking.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /** Waits for a toast and for it to go, so that it covers no button. */
    private fun toast(text: String) {
        waitForText(text)
        // Each poll moves the clock 500 ms until the toast has left the tree.
        waitFor { rule.mainClock.advanceTimeBy(500); !shows(text) }
    }

    /**
     * Fetches the report again from the server, so assertions see what was saved rather than the
     * screen's copy.
     */
    private fun server(id: Long) = runBlocking { app.api.ownerReport(id) }.report

    @Test fun ownerHandlesACustomersReportAboutTheStaff() {
        signIn(OWNER, password(OWNER))
        // The seeded report is found by its details text, so the test does not depend on its id.
        val seeded = runBlocking { app.api.ownerReports() }.reports.first { it.details == "Reply felt short." }
        var opened = 0L
        show { ReportDetailScreen(seeded.id, {}, onOpenReporterChat = { opened = it }) }
        waitForText("Reply felt short.")
        // A customer's report about staff offers staff account actions only, so there is no block
        // action here.
        rule.onNodeWithText("Block customer").assertDoesNotExist()

        // The status chips scroll sideways: the page is scrolled to the section below them first.
        rule.onNodeWithText("Your note").performScrollTo()
        // The click-action filter picks the status chip, not other text reading "Reviewing".
        rule.onNode(hasText("Reviewing") and hasClickAction()).performClick()
        toast("Status: Reviewing")
        // The chip's label is stored on the server in lower case.
        assertEquals("reviewing", server(seeded.id).status)

        // The note field is the page's only text input.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("Talked to Sam.")
        click("Save note")
        toast("Note saved")
        assertEquals("Talked to Sam.", server(seeded.id).ownerNote)

        click("Open chat")
        // Open chat hands the report's conversation id to onOpenReporterChat.
        assertEquals(seeded.conversationId, opened)

        click("Disable staff account")
        // An exact "Disable" match finds the dialog's confirm button, not the "Disable staff
        // account" row.
        rule.onNode(hasText("Disable") and hasClickAction()).performClick()
        toast("Staff account disabled")
        // Here users[3] is the account that the disable and enable actions change.
        assertFalse(synchronized(server.state) { server.state.users[3]!!.isActive })
        // Once disabled, the row reads "Enable staff account", and enabling needs no confirm
        // dialog.
        click("Enable staff account")
        toast("Staff account enabled")
        assertTrue(synchronized(server.state) { server.state.users[3]!!.isActive })
    }

    @Test fun staffReportsLetTheOwnerBlockTheCustomerOrOpenTheGroup() {
        signIn(STAFF, password(STAFF))
        // Signed in as staff, the test files one report on the direct chat with customer 1 and one
        // on group 1.
        val conv = synchronized(server.state) { server.state.convs.values.first { it.customerId == 1L }.id }
        val direct = runBlocking { app.api.reportConversation(conv, "abusive", "Swore at me.") }
        runBlocking { app.api.reportGroup(1, "spam", "Links everywhere.") }
        signIn(OWNER, password(OWNER))
        val groupReport = runBlocking { app.api.ownerReports() }.reports.first { it.isGroup }
        // Because the id is held in Compose state, assigning reportId later recomposes the screen
        // with the other report.
        var reportId by mutableLongStateOf(direct.id)
        var openedGroup = 0L
        show { ReportDetailScreen(reportId, {}, {}, onOpenSubjectChat = { openedGroup = it }) }
        waitForText("Swore at me.")
        // A staff member's report offers customer actions instead of staff account actions.
        rule.onNodeWithText("Disable staff account").assertDoesNotExist()

        click("Block customer")
        rule.onNode(hasText("Block") and hasClickAction()).performClick()
        toast("Customer blocked")
        assertTrue(synchronized(server.state) { server.state.customers[1]!!.blocked })
        click("Unblock customer")
        toast("Customer unblocked")
        assertFalse(synchronized(server.state) { server.state.customers[1]!!.blocked })

        // Switching to the group report: its details must appear, and the block action must
        // disappear.
        reportId = groupReport.id
        waitForText("Links everywhere.")
        rule.onNodeWithText("Block customer").assertDoesNotExist()
        click("Open group")
        // Open group passes the group id, 1, to onOpenSubjectChat.
        assertEquals(1L, openedGroup)
    }

    @Test fun aReportThatCannotLoadShowsTheErrorView() {
        signIn(OWNER, password(OWNER))
        // The server has no report with this id, so the error view shows its title with the
        // server's "Not found." beneath it.
        show { ReportDetailScreen(9999, {}, {}) }
        waitForText("Could not load this report")
        rule.onNodeWithText("Not found.").assertExists()
    }
}
