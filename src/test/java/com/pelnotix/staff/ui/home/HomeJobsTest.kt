/*
 * Tests the staff home screen and HomeViewModel against the server StandInTest provides. It checks
 * the numbers, waiting chats and announcements shown, the availability switch, and a refused stats
 * request with and without numbers already loaded. home passes empty callbacks and null or false
 * for every other parameter. seen matches substrings because the screen joins values into longer
 * lines.
 */
package com.pelnotix.staff.ui.home

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelnotix.staff.StandInTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The staff home and its availability switch, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun home() = show { HomeScreen({}, {}, {}, null, {}, {}, {}, false, null, {}, {}, {}) }

    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun homeShowsTheStaffNumbersWaitingChatsAndAnnouncements() {
        signIn(STAFF, password(STAFF))
        // The expected text comes from the same API calls the screen makes: the customers text
        // joined to the reply label by a middle dot, and the names of up to five waiting chats.
        // Each name assertion reports which customer was missing.
        val stats = runBlocking { app.api.stats() }
        val waiting = runBlocking { app.api.conversations(1, "waiting").first }
        home()
        rule.waitUntil(30_000) { seen("Holiday hours") }
        assertTrue(seen(homeCustomersText(stats.customers) + " \u00b7 Avg reply"))
        waiting.take(5).forEach { assertTrue(it.customer.displayName, seen(it.customer.displayName)) }
    }

    @Test fun availabilitySwitchSetsMeAwayOnTheServer() {
        signIn(STAFF, password(STAFF))
        home()
        rule.waitUntil(30_000) { seen("You are online") }
        // The switch shows a spinner while the change is saved, an endless animation: the clock moves by hand.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("You are online").performClick()
        // Each poll moves the paused clock 100 ms on. It passes only once both the label and the
        // stored user's manualOnline flag have changed.
        rule.waitUntil(30_000) { rule.mainClock.advanceTimeBy(100); seen("You are away") && app.store.user?.manualOnline == false }
        assertEquals(false, runBlocking { app.api.me() }.user.manualOnline)
        rule.onNodeWithText("You are away").performClick()
        rule.waitUntil(30_000) { rule.mainClock.advanceTimeBy(100); seen("You are online") && app.store.user?.manualOnline == true }
    }

    @Test fun statsRefusedWithNothingCachedShowsTheErrorCard() {
        // A staff member the owner has not approved yet gets no numbers from the server.
        signIn(PENDING, password(PENDING))
        home()
        rule.waitUntil(30_000) { seen("Could not load your numbers") }
        assertTrue(seen("waiting for the owner's approval"))
    }

    /**
     * After the first load succeeds, the user is set to pending on the server so the refresh is
     * refused. The loaded stats must stay, with no error shown. The finally block restores
     * approval for later tests.
     */
    @Test fun aFailedRefreshKeepsTheNumbersAndShowsNoError() {
        signIn(STAFF, password(STAFF))
        val model = HomeViewModel(app)
        waitFor { model.state.value.stats != null }
        val me = synchronized(server.state) { server.state.users.values.first { it.email == STAFF } }
        synchronized(server.state) { me.approval = "pending" }
        try {
            model.refresh()
            waitFor { !model.state.value.refreshing }
            assertNotNull(model.state.value.stats)
            assertNull(model.state.value.error)
        } finally {
            synchronized(server.state) { me.approval = "approved" }
        }
    }
}
