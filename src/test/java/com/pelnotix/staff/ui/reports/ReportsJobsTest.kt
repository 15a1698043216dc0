package com.pelnotix.staff.ui.reports

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.updateReport
import com.pelnotix.staff.ui.groupchat.OtherUser
import com.pelnotix.staff.ui.main.ShellViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner's reports inbox: status chips, search and the open-reports badge, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReportsJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Search's debounce and the snackbars' timeouts run on the compose clock: it is moved on while waiting. */
    private fun waitForText(text: String) = waitFor { rule.mainClock.advanceTimeBy(50); shows(text) }

    @Test fun ownerFiltersTheReportsByStatusAndSearch() {
        signIn(OWNER, password(OWNER))
        show { ReportsScreen(onBack = {}, onOpenChat = {}) }
        waitForText("Bea Lopez reported Sam Staff")
        rule.onNodeWithText("1 open").assertExists()

        rule.onNodeWithContentDescription("Search reports").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        waitForText("Nothing matches “zzz”")
        rule.onNode(hasSetTextAction()).performTextReplacement("short")
        waitForText("Bea Lopez reported Sam Staff")

        rule.onNode(hasText("Reviewing") and hasClickAction()).performClick()
        waitForText("Nothing matches “short”")
        rule.onNodeWithContentDescription("Close search").performClick()
        waitForText("No reviewing reports")
    }

    @Test fun theOpenReportsBadgeFollowsTheServersCount() {
        // The newly signed-in app replays the stand-in's earlier events (a sync from cursor 0): the test waits for that first.
        val seq = synchronized(server.state) { server.state.events.lastOrNull()?.seq ?: 0L }
        signIn(OWNER, password(OWNER))
        app.realtime.start()
        waitFor { app.realtime.connected.value && app.store.syncCursor >= seq }
        val shell = ShellViewModel(app)
        shell.refresh()
        waitFor { shell.reportsOpen.value == 1 }

        // Sam reports a customer from his phone: the realtime event brings the new count.
        val conv = synchronized(server.state) { server.state.convs.values.first { it.customerId == 1L }.id }
        val report = OtherUser(STAFF).call("POST", "/conversations/$conv/report", JSONObject().put("reason", "rude"))
        waitFor { shell.reportsOpen.value == 2 }
        runBlocking { app.api.updateReport(report.getJSONObject("report").getLong("id"), status = "dismissed") }
        waitFor { shell.reportsOpen.value == 1 }
        app.realtime.stop()
    }
}
