/*
 * Drives the owner's settings, staff subscription and join link screens with Compose test actions,
 * then reads the same data back through app.api to check what the server stored. Every test starts
 * signed in as OWNER through the @Before method. Most tests show a screen with the inherited show
 * helper and wait on visible text with the rule's shown and until helpers. One test skips the
 * screen and works on OwnerSettingsViewModel directly, polling it with waitFor. Within a test the
 * steps build on one another, so each later step reads the state an earlier step left.
 */
package com.pelnotix.staff.ui.owner

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.ownerJoinLink
import com.pelnotix.staff.data.ownerStaff
import com.pelnotix.staff.data.ownerSettings
import com.pelnotix.staff.data.ownerSubscriptionSettings
import com.pelnotix.staff.data.staffSubscription
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The owner's business settings, staff subscription and join link against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OwnerSettingsJobsTest : StandInTest() {
    /**
     * An empty rule starts no activity of its own: show gives it content, and the join link test
     * keeps the activity show returns so it can read the intents started from it.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Runs before each test, so every screen opens with the OWNER session and the password the
     * helper gives for it.
     */
    @Before fun owner() { signIn(OWNER, password(OWNER)) }

    /**
     * Matches only a node that both takes text and shows the label, so other text with the same
     * words is not picked.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /** The "Voice and video calls" switch is saved as calls_enabled, and /me is read again. */
    @Test fun businessSettingsTurnCallsOff() {
        show { OwnerSettingsScreen(onBack = {}) }
        rule.shown("Voice and video calls")
        // Scrolls first because the switch can sit below the visible form; the click turns it off
        // from its loaded state, which the assertFalse on callsEnabled below relies on.
        rule.onNodeWithText("Voice and video calls").performScrollTo().performClick()
        rule.onNodeWithText("Save changes").performClick()
        rule.shown("Settings saved")
        // Reads the settings from the API, so the check covers what the server kept and not what
        // the form shows.
        assertFalse(runBlocking { app.api.ownerSettings() }.callsEnabled)
        // Polls because the store's user changes only after the re-read answers.
        rule.until { app.store.user?.canCall == false }
    }

    /** A blank business name is the code's own field error and nothing is sent. */
    @Test fun businessSettingsNeedAName() {
        show { OwnerSettingsScreen(onBack = {}) }
        rule.shown("Business name")
        // Two spaces count as blank, so the name error shows.
        rule.onNodeWithText("Business name").performTextReplacement("  ")
        rule.onNodeWithText("Save changes").performClick()
        rule.shown("Enter your business name.")
        rule.shown("Please fix the marked fields.")
        // The stored name is unchanged, so no save reached the server.
        assertEquals("Pelnotix Demo Shop", runBlocking { app.api.ownerSettings() }.businessName)
    }

    /** A value the server rejects comes back to its field, and the edit stays to be fixed. */
    @Test fun aRejectedTimeZoneComesBackToItsField() {
        // Made without a screen so the server's field errors can be read straight from
        // fieldErrors.
        val vm = OwnerSettingsViewModel(app)
        // draft stays null until the settings have loaded, and edit needs it to copy from.
        waitFor { vm.draft != null }
        // Turning hours on puts the time zone into the patch; the server refuses this value and
        // the form does not.
        vm.edit { it.copy(hoursEnabled = true, timezone = "Mars/Base") }
        vm.save()
        waitFor { vm.saveError != null }
        // The error is keyed by the dotted path hours.timezone, the key the form's own time zone
        // check also uses.
        assertEquals("Choose a time zone.", vm.fieldErrors["hours.timezone"])
        // A failed save keeps the draft apart from the saved copy, so the edit can still be fixed
        // and sent again.
        assertTrue(vm.hasChanges())
    }

    /** The form's own checks, a saved price, one staff member marked as paid, then ended, and the subscription turned off. */
    @Test fun staffSubscriptionIsConfiguredAndManaged() {
        show { OwnerSubscriptionScreen(onBack = {}, onOpenRequests = {}) }
        rule.shown("Sam Staff")
        // Read before any change, so the until date can be compared after Mark as paid.
        val sam = runBlocking { app.api.ownerStaff() }.single { it.user.email == STAFF }
        // until is an ISO date string; the !! needs Sam to have a subscription already.
        val until = LocalDate.parse(sam.subscription!!.until)

        // An empty amount and a two-letter currency set off both local errors in a single save.
        field("Amount").performTextReplacement("")
        field("Currency").performTextReplacement("PK")
        rule.onNodeWithText("Save changes").performClick()
        rule.shown("Enter the amount staff pay.")
        rule.shown("Use a 3-letter code like PKR.")
        field("Amount").performTextReplacement("2000")
        // Lower-case usd is accepted and stored as USD.
        field("Currency").performTextReplacement("usd")
        field("Grace days").performScrollTo().performTextReplacement("5")
        rule.onNodeWithText("Save changes").performClick()
        rule.shown("Saved")
        val saved = runBlocking { app.api.ownerSubscriptionSettings() }.first
        // Example: typed 2000, usd and 5 come back as 2000.0, USD and 5.
        assertEquals(Triple(2000.0, "USD", 5), Triple(saved.amount, saved.currency, saved.graceDays))

        // The snackbar would take the tap.
        rule.until { rule.onAllNodesWithText("Saved").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Sam Staff").performScrollTo().performClick()
        rule.shown("Mark as paid")
        rule.onNodeWithText("Mark as paid").performClick()
        // Mark as paid opens a choice of periods; the 30-day option moves until on by 30 days.
        rule.onNodeWithText("Mark as paid · 30 days").performScrollTo().performClick()
        rule.shown("Updated")
        // The new until is the date read at the start plus 30 days.
        assertEquals(until.plusDays(30).toString(), runBlocking { app.api.staffSubscription(sam.id) }.subscription.until)
        // The sheet goes back to its overview once the list has been read again, after the toast.
        rule.shown("End subscription")
        // The first click asks to confirm, and the second lands on the confirming button, which
        // has the same text.
        rule.onNodeWithText("End subscription").performScrollTo().performClick()
        rule.onNodeWithText("End subscription").performScrollTo().performClick()
        rule.shown("Cleared the period")
        // Ending the period leaves the status expired on the server.
        assertEquals("expired", runBlocking { app.api.staffSubscription(sam.id) }.subscription.status)

        // Back closes the staff sheet; the wait below makes sure it is gone before the switch
        // behind it is tapped.
        Espresso.pressBack()
        rule.until { rule.onAllNodesWithText("Mark as paid").fetchSemanticsNodes().isEmpty() }
        // isToggleable picks the switch itself rather than other text that reads the same.
        rule.onNode(isToggleable() and hasText("Staff subscription")).performScrollTo().performClick()
        // Turning the subscription off takes two presses in order: save, then confirm.
        rule.onNodeWithText("Save and turn off").performClick()
        rule.onNodeWithText("Turn off").performClick()
        rule.shown("Staff subscription is off. Everyone can chat.")
        // first is the settings half of what ownerSubscriptionSettings returns.
        assertFalse(runBlocking { app.api.ownerSubscriptionSettings() }.first.enabled)
    }

    /** The join link is shown, copied, shared, opened as a QR code, turned off and reset. */
    @Test fun joinLinkIsSharedTurnedOffAndReset() {
        // Holds what the screen passes to onOpenLink, so the QR action can be checked without
        // leaving the screen.
        var opened: String? = null
        val activity = show { OwnerJoinLinkScreen(onBack = {}, onOpenLink = { opened = it }) }
        // The link is read from the API, so the test assumes no particular code or URL.
        val old = runBlocking { app.api.ownerJoinLink() }
        rule.shown(old.url)
        rule.shown("Join link is on")

        rule.onNodeWithText("Copy").performClick()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy places the URL as the clip's first item.
        assertEquals(old.url, clip.primaryClip?.getItemAt(0)?.text?.toString())
        rule.onNodeWithText("Share").performClick()
        // Share starts a chooser whose EXTRA_INTENT carries the send intent; its text need only
        // end with the URL, so words before it are allowed.
        val share = shadowOf(activity).nextStartedActivity
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(old.url))
        rule.onNodeWithText("QR code").performClick()
        // The QR button passes qrUrl, not url, to onOpenLink.
        assertEquals(old.qrUrl, opened)

        // The switch labelled Join link on is tapped to turn the link off.
        rule.onNodeWithText("Join link on").performScrollTo().performClick()
        rule.shown("Join link is off. Nobody can use it now.")
        rule.shown("Join link is off")
        assertFalse(runBlocking { app.api.ownerJoinLink() }.enabled)

        rule.onNodeWithText("Reset link").performScrollTo().performClick()
        rule.onNodeWithText("Reset the join link?").assertExists()
        // The dialog adds a second Reset link node, and index 1 is the one tapped to confirm.
        rule.onAllNodesWithText("Reset link")[1].performClick()
        rule.shown("New link ready. The old link no longer works.")
        val now = runBlocking { app.api.ownerJoinLink() }
        // A reset gives a new code, and the screen then shows the new URL.
        assertNotEquals(old.code, now.code)
        rule.shown(now.url)
    }
}
