package com.pelnotix.staff.ui.owner

import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.Team
import com.pelnotix.staff.data.changeStaffSubscription
import com.pelnotix.staff.data.createStaff
import com.pelnotix.staff.data.ownerStaff
import com.pelnotix.staff.data.staffSubscription
import com.pelnotix.staff.ui.running
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The owner edits one staff member and manages their subscription on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StaffDetailJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private val sam = 3L

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Signs in as the owner and opens a staff page in a view model made as the screen makes it. */
    private fun samsPage(id: Long = sam): StaffDetailViewModel {
        signIn(OWNER, password(OWNER))
        return StaffDetailViewModel(app).apply {
            bind(id)
            // The load's requests answer in any order, and a late one sets error back to null: all have answered.
            waitFor("Sam loaded") { state.value.let { it.row != null && it.teams.isNotEmpty() && !it.ledgerLoading } && running() == 0 }
        }
    }

    private fun server(id: Long) = runBlocking { app.api.ownerStaff() }.first { it.id == id }

    private fun ledger(id: Long = sam) = runBlocking { app.api.staffSubscription(id) }

    @Test fun permissionSwitchesOnTheStaffPageSaveToTheServer() {
        signIn(OWNER, password(OWNER))
        var messaged = 0L
        val vm = ViewModelProvider(show { StaffDetailScreen(sam, {}, {}, { messaged = it }) })[StaffDetailViewModel::class.java]
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Can broadcast").fetchSemanticsNodes().isNotEmpty() }
        // A row that answers after the switch is saved would put the old value back: the page's loads end first.
        rule.until { vm.running() == 0 }
        rule.onNodeWithText("Message").performClick()
        assertEquals(sam, messaged)
        rule.onNodeWithText("Can broadcast").performScrollTo().assertIsOn().performClick()
        rule.waitUntil(30_000) { !server(sam).user.canBroadcast }
        rule.waitForIdle()
        rule.onNodeWithText("Can broadcast").assertIsOff()

        // The calls switch goes through its own call, once the broadcast save has come back (switches wait while one saves).
        rule.until { rule.onAllNodes(hasText("Can make and receive calls") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Can make and receive calls").performScrollTo().assertIsOn().performClick()
        rule.waitUntil(30_000) { !server(sam).canCall }
    }

    @Test fun aFailedWriteRollsBackAndShowsTheServersMessage() {
        val vm = samsPage()
        val before = vm.state.value.row!!.user.teams
        vm.toggleTeam(Team(999, "Elsewhere", "#000000", emptyList(), 0, 0, null, 0))
        waitFor("write answered") { !vm.state.value.saving && vm.state.value.error != null }
        assertEquals(before, vm.state.value.row!!.user.teams)
        assertEquals("Choose teams of this business.", vm.state.value.error)

        // A real team is added on the server and kept on screen.
        val desk = vm.state.value.teams.first { it.name == "Front desk" }
        val joined = before.any { it.id == desk.id }
        vm.toggleTeam(desk)
        waitFor("team saved") { !vm.state.value.saving && server(sam).user.teams.any { it.id == desk.id } == !joined }
    }

    @Test fun dialogSavesShowTheFieldErrorOrTakeTheSavedRow() {
        val vm = samsPage()
        vm.saveProfile("Sam Staff", OWNER) { fail("saved a taken email") }
        waitFor("email answered") { !vm.state.value.dialogBusy }
        assertEquals("This email is already in use.", vm.state.value.dialogError)

        vm.saveSlug("x") { fail("saved a bad slug") }
        waitFor("slug answered") { !vm.state.value.dialogBusy }
        assertEquals("Use 3 to 40 letters, digits and single dashes.", vm.state.value.dialogError)

        var closed = false
        vm.saveSlug("sam-desk") { closed = true }
        waitFor("slug saved") { closed }
        assertEquals("sam-desk", vm.state.value.row!!.slug)
        assertEquals("sam-desk", server(sam).slug)

        vm.resetPassword("fresh-pass-9")
        waitFor("password reset") { vm.state.value.passwordDone }
        assertNull(vm.state.value.dialogError)
        runBlocking { app.api.login(STAFF, "fresh-pass-9") }
    }

    @Test fun markPaidExtendsTheSubscriptionAndPagesTheLedger() {
        val vm = samsPage()
        val until = vm.state.value.subState!!.until
        var done = false
        vm.extendSubscription(10, "Paid cash") { done = true }
        waitFor("extended") { done && !vm.state.value.ledgerLoading }
        val top = vm.state.value.ledger.first()
        assertEquals(10, top.periodDays)
        assertEquals("Paid cash", top.note)
        assertEquals(java.time.LocalDate.parse(until).plusDays(10).toString(), ledger().subscription.until)

        // A second page follows the first without repeating an entry.
        runBlocking { repeat(20) { app.api.changeStaffSubscription(sam, "extend", 1, null) } }
        vm.load()
        waitFor("page 1") { vm.state.value.ledgerHasMore }
        // A page one still answering for an earlier load sets the list back to page one: the next page is asked for again.
        waitFor("page 2") { vm.moreLedger(); vm.state.value.ledgerPage == 2 }
        val ids = vm.state.value.ledger.map { it.id }
        assertEquals(ids.distinct(), ids)
        assertTrue(ids.size > 20)
    }

    @Test fun subscriptionDaysAreClampedAndASecondChangeWaitsForTheFirst() {
        signIn(OWNER, password(OWNER))
        val tess = runBlocking { app.api.createStaff("Tess Trial", "tess@example.com", "tess-pass-1") }.id
        val vm = samsPage(tess)
        var done = 0
        vm.extendSubscription(500, "") { done++ }
        vm.endSubscription { done++ }
        waitFor("answered") { !vm.state.value.subBusy && done > 0 }
        assertEquals(1, done)
        val after = ledger(tess)
        assertEquals(listOf(365), after.ledger.map { it.periodDays })
        assertEquals("active", after.subscription.status)

        vm.endSubscription { done++ }
        waitFor("ended") { done == 2 }
        assertEquals("expired", ledger(tess).subscription.status)
    }
}
