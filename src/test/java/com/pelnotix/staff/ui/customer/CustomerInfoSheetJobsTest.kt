package com.pelnotix.staff.ui.customer

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The customer sheet of the chat menu: nickname, block, and the owner's reassignment. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w320dp-h914dp")
class CustomerInfoSheetJobsTest : StandInTest() {
    /** The sheet's effects resume on the test's main thread: with the rule's default unconfined dispatcher a fast answer came back on the network thread and its state change was missed. */
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * The picker loads in a LaunchedEffect, whose coroutine resumes on the compose rule's clock:
     * only the rule's waitUntil moves it on. The first dialog of a fresh JVM loads slowly.
     */
    private fun seen(text: String) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }
    private fun customer(id: Long) = synchronized(server.state) { server.state.customers[id]!! }

    /** Opens the sheet as the chat's menu does, on the conversation of [customerId]. */
    private fun openSheet(email: String, customerId: Long) {
        signIn(email, password(email))
        val convId = synchronized(server.state) { server.state.convs.values.first { it.customerId == customerId }.id }
        val conv = runBlocking { app.api.thread(convId) }.conversation
        show {
            var c by remember { mutableStateOf(conv.customer) }
            CustomerInfoSheet(
                c, id = convId, pinned = false, onTogglePin = {}, onCustomerChanged = { c = it }, onDismiss = {},
                showActions = true, onReport = {}, assignee = conv.staff,
            )
        }
        seen("Assigned to")
    }

    @Test fun ownerRenamesBlocksAndReassignsACustomer() {
        openSheet(OWNER, 3)
        rule.onNode(hasSetTextAction() and hasText("Nickname")).performTextReplacement(" Chen W. ")
        rule.onAllNodesWithText("Save")[0].performClick()
        waitFor { customer(3).nickname == "Chen W." }
        waitFor { ShadowToast.getTextOfLatestToast() == "Nickname saved" }

        rule.onNodeWithText("Change staff").performClick()
        seen("Sam Staff")
        rule.onNodeWithText("Sam Staff").performClick()
        rule.onNodeWithText("Assign").performClick()
        waitFor { customer(3).staffId == 3L }
        // The stand-in has the change before the app has its answer (the toast, then the picker closes).
        waitFor { ShadowToast.getTextOfLatestToast() != "Nickname saved" }
        seen("Sam Staff")
        assertEquals("Assigned to Sam Staff", ShadowToast.getTextOfLatestToast())

        rule.onNodeWithText("Block user").performScrollTo().performClick()
        rule.onNodeWithText("Block").performClick()
        waitFor { customer(3).blocked }
        seen("Unblock user")
    }

    @Test fun staffSeesTheirAssignmentButCannotChangeIt() {
        openSheet(STAFF, 1)
        rule.onNodeWithText("Sam Staff").assertExists()
        rule.onNodeWithText("Change staff").assertDoesNotExist()
    }
}
