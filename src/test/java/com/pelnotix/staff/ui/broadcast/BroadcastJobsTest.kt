/*
 * Exercises the broadcast list and the broadcast compose screen against the test server, signed in
 * as the owner or as staff depending on the test. Several tests change server.state directly,
 * always while holding its lock. The tests that take something away put it back in finally, so
 * later tests still see the seed data. Each step waits until its text is on screen. Buttons are
 * matched by text plus a click action, so plain text with the same words is never tapped by
 * mistake.
 */
package com.pelnotix.staff.ui.broadcast

import androidx.compose.ui.test.hasClickAction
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
import com.pelnotix.staff.ui.running
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Label

/** The sent broadcasts and writing one, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BroadcastJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Waits until at least one node shows the text.
     */
    private fun seen(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Text and click action must both match, so a label or heading with the same words is skipped.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())
    private fun click(text: String) = button(text).performScrollTo().performClick()
    /**
     * Fields are found by their placeholder text.
     */
    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))

    @Test fun ownerSeesTheSentBroadcastsAndFiltersThemByStatus() {
        signIn(OWNER, password(OWNER))
        var wantsNew = false
        val vm = BroadcastViewModel(app)
        show { BroadcastScreen(onNew = { wantsNew = true }, model = vm) }
        seen("Holiday hours")
        // The audience line of the seeded broadcast.
        rule.onNodeWithText("Staff of Front desk").assertExists()
        // The Failed filter hides the sent broadcast, and Sent shows it again.
        click("Failed")
        seen("Nothing here")
        rule.onNodeWithText("Holiday hours").assertDoesNotExist()
        click("Sent")
        seen("Holiday hours")

        // A broadcast sent elsewhere shows after a refresh. The screen's own reload on resume ends first:
        // its late answer would put the old list back.
        waitFor { vm.running() == 0 }
        // This broadcast is created through the API, outside the screen's model.
        runBlocking { app.api.createBroadcast("Flash sale", "Half price today.", null, null, false) }
        vm.refresh()
        seen("Flash sale")
        rule.onNodeWithContentDescription("New broadcast").performClick()
        assertTrue(wantsNew)
    }

    @Test fun staffWithoutBroadcastsIsOfferedToWriteOne() {
        signIn(STAFF, password(STAFF))
        var wantsNew = false
        show { BroadcastScreen(onNew = { wantsNew = true }) }
        seen("No broadcasts yet")
        button("Write a broadcast").performClick()
        assertTrue(wantsNew)
    }

    @Test fun ownerSendsABroadcastToTheCustomersWithALabel() {
        // Adds a new label named Regulars to customers 2 and 3, under the state lock, and returns
        // its id for the final check.
        val regulars = synchronized(server.state) {
            val l = Label(server.state.nid(), 1, "Regulars", "#2F80D1")
            server.state.labels[l.id] = l
            listOf(2L, 3L).forEach { server.state.customers[it]!!.labels += l.id }
            l.id
        }
        signIn(OWNER, password(OWNER))
        var back = false
        val vm = BroadcastComposeViewModel(app)
        show { BroadcastComposeScreen(onBack = { back = true }, vm = vm) }
        seen("Customers with a label")
        click("Customers with a label")
        // The business's labels are fetched once the audience is picked.
        seen("Regulars")
        click("Regulars")
        // Two customers carry the label, which gives the count in the sentence.
        seen("The 2 customers with the label Regulars get this in their chat.")
        field("For example: Eid offer").performTextInput("Eid offer")
        field("Write what your customers should know").performTextInput("20% off all week.")
        // Tapping the push switch turns it off, so the stored broadcast has sendPush false.
        click("Send push notification")
        button("Review and send").performClick()
        seen("Send this broadcast?")
        rule.onNodeWithText("Send now").performClick()
        waitFor { back }

        // The last stored broadcast is the one just sent.
        val b = synchronized(server.state) { server.state.broadcasts.last() }
        // The audience is "group", with the new label's id and 2 recipients.
        assertEquals(listOf("group", regulars, 2), listOf(b.audience, b.groupId, b.recipients))
        assertFalse(b.sendPush)
        // Customer 2's chat ends with the broadcast: the title and the body joined by a blank
        // line.
        val last = synchronized(server.state) { server.state.convs.values.first { it.customerId == 2L }.msgs.last().body }
        assertEquals("Eid offer\n\n20% off all week.", last)
    }

    @Test fun aLabelsBroadcastButtonPresetsTheLabel() {
        signIn(OWNER, password(OWNER))
        val vm = BroadcastComposeViewModel(app)
        // presetGroupId 1 opens the form with that label already chosen; in the seed data, label 1
        // is VIP with one customer.
        show { BroadcastComposeScreen(onBack = {}, presetGroupId = 1L, vm = vm) }
        seen("To: Customers with a label")
        seen("The 1 customers with the label VIP get this in their chat.")
        assertEquals(1L, vm.groupId)
    }

    @Test fun composeChecksTheMessageAndTheAudienceBeforeSending() {
        // No labels in the business while the form loads.
        val saved = synchronized(server.state) { server.state.labels.values.toList().also { server.state.labels.clear() } }
        try {
            signIn(STAFF, password(STAFF))
            val vm = BroadcastComposeViewModel(app)
            show { BroadcastComposeScreen(onBack = {}, vm = vm) }
            // The checks below only make sense once the audience data has finished loading.
            waitFor { !vm.audienceLoading }
            // Send is disabled on screen while these hold, so the model's own checks are called directly.
            vm.send {}
            assertEquals("Write a message first.", vm.error)
            vm.body = "Hello"
            // A label audience with no label chosen is not enough to send.
            vm.selectAudience("group")
            vm.send {}
            assertEquals("Choose who should get it.", vm.error)
            seen("Choose who should get it.")
            seen("You have no labels yet. Make one in Me, Labels, then come back.")
        } finally {
            synchronized(server.state) { saved.forEach { server.state.labels[it.id] = it } }
        }
    }

    @Test fun staffWithoutThePermissionSeesTheServersRefusal() {
        signIn(STAFF, password(STAFF))
        val vm = BroadcastComposeViewModel(app)
        show { BroadcastComposeScreen(onBack = {}, vm = vm) }
        // The permission is removed after the form is open, so only the server's answer at send
        // time can refuse.
        synchronized(server.state) { server.state.users[3]!!.canBroadcast = false }
        try {
            field("Write what your customers should know").performTextInput("Hello")
            button("Review and send").performClick()
            rule.onNodeWithText("Send now").performClick()
            // The server's refusal reason is shown on screen.
            seen("The owner has not allowed you to send broadcasts.")
        } finally {
            // The permission is given back so later tests can still send broadcasts.
            synchronized(server.state) { server.state.users[3]!!.canBroadcast = true }
        }
    }
}
