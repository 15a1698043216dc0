package com.pelnotix.staff.ui.owner

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.approveApplicant
import com.pelnotix.staff.data.createStaff
import com.pelnotix.staff.data.joinRegister
import com.pelnotix.staff.data.ownerStaff
import com.pelnotix.staff.data.requestSubscription
import com.pelnotix.staff.data.staffApplicants
import com.pelnotix.staff.data.staffSubscription
import com.pelnotix.staff.data.subscriptionRequests
import com.pelnotix.staff.ui.running
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner's requests inbox (staff who applied, staff payments) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OwnerRequestsJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun applies(name: String, email: String) = runBlocking { app.api.joinRegister("JOINDEMO2024", name, email, "join-pass-1") }

    /**
     * Shows the inbox and returns its view model. The replayed request events start quiet refetches, and one sent before
     * a decision reaches the stand-in puts the handled row back: the tests wait until only its event collector runs.
     */
    private fun requests(tab: String) =
        ViewModelProvider(show { OwnerRequestsScreen(initialTab = tab, onBack = {}, onOpenStaff = {}) })[OwnerRequestsViewModel::class.java]

    /** The seeded applicant is approved; one who applied through the join link is declined with a note. */
    @Test fun applicantsAreApprovedOrDeclined() {
        applies("Rita Ray", "rita@example.com")
        signIn(OWNER, password(OWNER))
        val vm = requests("join")
        rule.shown("Rita Ray")
        rule.shown("Join · 2")
        rule.until { vm.running() == 1 }
        // Newest first: Rita, then Paula.
        rule.onAllNodesWithText("Approve")[1].performClick()
        rule.shown("Paula Pending can now sign in and chat.")
        rule.onNodeWithText("Decline").performClick()
        rule.onNodeWithText("Reason (optional)").performTextInput("No openings this month")
        rule.onAllNodesWithText("Decline").onLast().performClick()
        rule.shown("Declined. Rita Ray cannot sign in.")

        runBlocking {
            assertTrue(app.api.ownerStaff().any { it.user.email == PENDING && it.approvalStatus == "approved" })
            val declined = app.api.staffApplicants("rejected").first.single()
            assertEquals("rita@example.com" to "No openings this month", declined.email to declined.approvalNote)
        }
    }

    /** A request another device handled meanwhile gets the code's own message. */
    @Test fun aRequestHandledElsewhereSaysSo() {
        applies("Hal Hart", "hal@example.com")
        signIn(OWNER, password(OWNER))
        val vm = requests("join")
        rule.shown("Hal Hart")
        rule.until { vm.running() == 1 }
        val hal = runBlocking { app.api.staffApplicants().first.first { it.email == "hal@example.com" } }
        runBlocking { app.api.approveApplicant(hal.id) }
        rule.onAllNodesWithText("Approve")[0].performClick()
        rule.shown("This request was already handled.")
    }

    /** One staff member's payment is approved for the days chosen, another's declined with a note. */
    @Test fun paymentsAreApprovedOrDeclined() {
        signIn(OWNER, password(OWNER))
        val kim = runBlocking { app.api.createStaff("Kim Kerr", "kim@example.com", "kim-pass-1") }
        for (email in listOf(STAFF, "kim@example.com")) {
            signIn(email, password(email))
            runBlocking { app.api.requestSubscription("Sent by bank transfer", null, null) }
        }
        signIn(OWNER, password(OWNER))
        val sam = runBlocking { app.api.ownerStaff() }.single { it.user.email == STAFF }
        val until = LocalDate.parse(sam.subscription!!.until)

        val vm = requests("subscription")
        rule.shown("Kim Kerr")
        rule.shown("Payments · 2")
        rule.until { vm.running() == 1 }
        // Newest first: Kim, then Sam.
        rule.onAllNodesWithText("Approve")[1].performClick()
        rule.shown("Approve payment")
        rule.onAllNodesWithText("Approve").onLast().performClick()
        rule.until { runBlocking { app.api.staffSubscription(sam.id) }.subscription.until == until.plusDays(30).toString() }
        rule.shown("Approved. Sam Staff can chat until ${ownerV3Day(until.plusDays(30).toString())}.")

        rule.onNodeWithText("Decline").performClick()
        rule.onNodeWithText("Reason (optional)").performTextInput("The receipt is unreadable")
        rule.onAllNodesWithText("Decline").onLast().performClick()
        rule.shown("Declined. Kim Kerr gets a notification.")
        val entry = runBlocking { app.api.subscriptionRequests("all") }.entries.first { it.user.id == kim.id }
        assertEquals("rejected" to "The receipt is unreadable", entry.status to entry.reviewNote)
    }
}
