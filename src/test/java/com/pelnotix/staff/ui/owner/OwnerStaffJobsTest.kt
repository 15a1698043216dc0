/*
 * Opens the owner's home, staff list, create-staff and invite screens and checks what they show
 * against the starting data, reading the server through app.api where a form saves. Each test
 * signs in itself, because one of them signs in as STAFF to see the invite screen refuse someone
 * who is not the owner. Waiting goes through waitForText, while field and click are small lookups
 * shared by the form tests.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.ui.test.assertIsOff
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
import com.pelnotix.staff.data.ownerStaff
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner's overview, staff tab, add-staff form and invite screen on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OwnerStaffJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Polls for up to 30 seconds until at least one node shows the text; text that never appears
     * fails the test when the time runs out.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Scrolls first so items below the visible area can be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun overviewShowsTheBusinessFiguresAndTheBannerCanBeDismissed() {
        signIn(OWNER, password(OWNER))
        // Read before the screen shows it, so its id can be compared after dismissal; the !! needs
        // the account to have an announcement.
        val banner = app.store.account!!.announcement!!
        // The ten callbacks are navigation targets that the test never follows.
        show { OwnerHomeScreen({}, {}, {}, {}, {}, {}, {}, {}, {}, {}) }
        waitForText("Sam Staff")
        rule.onNodeWithText("Pelnotix Demo Shop").assertExists()
        // Staff online tile: the stand-in counts approved staff only.
        rule.onNodeWithText("of 1 staff").assertExists()
        // One pending join request, a subscription in grace, one active group and holiday hours
        // all come from the starting data.
        rule.onNodeWithText("1 person wants to join").assertExists()
        rule.onNodeWithText("Grace").assertExists()
        rule.onNodeWithText("1 active group").assertExists()
        rule.onNodeWithText("Holiday hours").assertExists()

        rule.onNodeWithText(banner.body).assertExists()
        rule.onNodeWithContentDescription("Close announcement").performClick()
        rule.waitForIdle()
        rule.onNodeWithText(banner.body).assertDoesNotExist()
        // The dismissal is stored by announcement id, not only hidden on screen.
        assertEquals(banner.id, app.store.dismissedAnnouncementId)
    }

    @Test fun staffTabListsTheRosterWithTheJoinRequestsAndSearches() {
        signIn(OWNER, password(OWNER))
        show { OwnerStaffScreen({}, {}, {}, {}, {}) }
        waitForText("Sam Staff")
        rule.onNodeWithText("Owner").assertExists()
        rule.onNodeWithText("1 person wants to join").assertExists()

        // The only text field on this screen is the search box.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        // The curly quotes are the characters the empty-result message puts around the query.
        waitForText("Nothing matches \u201czzz\u201d")
        rule.onNodeWithText("Sam Staff").assertDoesNotExist()
        // Show everyone clears the search and brings the list back.
        rule.onNodeWithText("Show everyone").performClick()
        waitForText("Sam Staff")
    }

    @Test fun ownerCreatesAStaffAccountInATeamThatCanCreateGroups() {
        signIn(OWNER, password(OWNER))
        show { StaffCreateScreen({}, {}) }
        waitForText("Front desk")
        field("Name").performTextInput("Nina New")
        field("Email").performTextInput("nina@example.com")
        // The generated password saves typing one into the password field.
        click("Generate a strong password")
        click("Can create groups & see other staff")
        // The chips scroll sideways inside the form: the form is scrolled to its end first.
        rule.onNodeWithText("Create account").performScrollTo()
        // Choosing the Front desk chip puts the new account in that team.
        click("Front desk")
        click("Create account")
        waitForText("Account created")
        rule.onNodeWithText("Nina New can sign in now with nina@example.com.").assertExists()

        // The server row confirms both the group right and the single team.
        val row = runBlocking { app.api.ownerStaff() }.first { it.user.email == "nina@example.com" }
        assertTrue(row.canCreateGroups)
        assertEquals(listOf("Front desk"), row.user.teams.map { it.name })

        // The next account's form starts from its defaults: without group rights.
        click("Add another")
        rule.onNodeWithText("Can create groups & see other staff").assertIsOff()
    }

    @Test fun createFormShowsItsOwnChecksThenTheServersDuplicateEmail() {
        signIn(OWNER, password(OWNER))
        show { StaffCreateScreen({}, {}) }
        // An empty form fails all three local checks before anything is sent.
        click("Create account")
        waitForText("Enter a name (at least 2 letters).")
        rule.onNodeWithText("Enter a valid email address.").assertExists()
        rule.onNodeWithText("Use at least 8 characters.").assertExists()

        field("Name").performTextInput("Second Sam")
        // STAFF is the email of an existing account, so the local checks pass and the server
        // refuses it.
        field("Email").performTextInput(STAFF)
        click("Generate a strong password")
        click("Create account")
        waitForText("This email is already in use.")
        // After the refusal the form stays up and the success screen never shows.
        rule.onNodeWithText("Account created").assertDoesNotExist()
    }

    @Test fun inviteListsEachStaffMembersReminderButNotTheOwner() {
        signIn(OWNER, password(OWNER))
        show { InviteStaffScreen({}) }
        waitForText("Sam Staff")
        // The owner is not in the invite list.
        rule.onNodeWithText("Olivia Owner").assertDoesNotExist()
        // Each listed staff member gets a Remind action.
        assertTrue(rule.onAllNodesWithText("Remind").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun inviteShowsTheErrorCardWhenTheStaffListCannotLoad() {
        // Signed in as staff, the staff list cannot load; the card shows the server's message
        // under its heading.
        signIn(STAFF, password(STAFF))
        show { InviteStaffScreen({}) }
        waitForText("Could not load your staff")
        rule.onNodeWithText("Only the business owner can do this.").assertExists()
    }
}
