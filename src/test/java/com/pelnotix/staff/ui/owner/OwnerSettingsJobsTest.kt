package com.pelnotix.staff.ui.owner

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.ownerJoinLink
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

/** The owner's business settings, staff subscription and join link (OS1–OS3, CL5) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OwnerSettingsJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun owner() { signIn(OWNER, password(OWNER)) }

    /** OS1, CL5: the "Voice and video calls" switch is saved as calls_enabled, and /me is read again. */
    @Test fun businessSettingsTurnCallsOff() {
        show { OwnerSettingsScreen(onBack = {}) }
        rule.shown("Voice and video calls")
        rule.onNodeWithText("Voice and video calls").performScrollTo().performClick()
        rule.onNodeWithText("Save changes").performClick()
        rule.shown("Settings saved")
        assertFalse(runBlocking { app.api.ownerSettings() }.callsEnabled)
        rule.until { app.store.user?.canCall == false }
    }

    /** OS1: a blank business name is the code's own field error and nothing is sent. */
    @Test fun businessSettingsNeedAName() {
        show { OwnerSettingsScreen(onBack = {}) }
        rule.shown("Business name")
        rule.onNodeWithText("Business name").performTextReplacement("  ")
        rule.onNodeWithText("Save changes").performClick()
        rule.shown("Enter your business name.")
        rule.shown("Please fix the marked fields.")
        assertEquals("Pelnotix Demo Shop", runBlocking { app.api.ownerSettings() }.businessName)
    }

    /** OS2: the form's checks, a saved price, one staff member's period extended and ended. */
    @Test fun staffSubscriptionIsConfiguredAndManaged() {
        val vm = OwnerSubscriptionViewModel(app)
        waitFor { vm.state.value.saved != null && vm.state.value.staff.isNotEmpty() }
        assertEquals(listOf(STAFF), vm.state.value.staff.map { it.user.email })

        vm.edit { it.copy(amount = " ", currency = "PK") }
        assertFalse(vm.checkForm())
        assertEquals("Enter the amount staff pay.", vm.state.value.fieldErrors["amount"])
        assertEquals("Use a 3-letter code like PKR.", vm.state.value.fieldErrors["currency"])

        vm.edit { it.copy(amount = "2,000", currency = "usd", graceDays = "5") }
        vm.save()
        waitFor { vm.state.value.saved?.amount == 2000.0 }
        val saved = runBlocking { app.api.ownerSubscriptionSettings() }.first
        assertEquals(Triple(2000.0, "USD", 5), Triple(saved.amount, saved.currency, saved.graceDays))

        val sam = vm.state.value.staff.single()
        val until = LocalDate.parse(sam.subscription!!.until)
        vm.openStaff(sam)
        waitFor { vm.state.value.sheet?.loading == false }
        var done = false
        vm.extend(10, "Paid in cash") { done = true }
        waitFor { done }
        val extended = runBlocking { app.api.staffSubscription(sam.id) }
        assertEquals(until.plusDays(10).toString(), extended.subscription.until)
        assertEquals("Paid in cash", extended.ledger.first().note)
        assertEquals(extended.subscription, vm.state.value.sheet?.row?.subscription)

        done = false
        vm.end { done = true }
        waitFor { done }
        assertEquals("expired", runBlocking { app.api.staffSubscription(sam.id) }.subscription.status)
    }

    /** OS3: the join link is shown, copied, shared, opened as a QR code, turned off and reset. */
    @Test fun joinLinkIsSharedTurnedOffAndReset() {
        var opened: String? = null
        val activity = show { OwnerJoinLinkScreen(onBack = {}, onOpenLink = { opened = it }) }
        val old = runBlocking { app.api.ownerJoinLink() }
        rule.shown(old.url)
        rule.shown("Join link is on")

        rule.onNodeWithText("Copy").performClick()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(old.url, clip.primaryClip?.getItemAt(0)?.text?.toString())
        rule.onNodeWithText("Share").performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(old.url))
        rule.onNodeWithText("QR code").performClick()
        assertEquals(old.qrUrl, opened)

        rule.onNodeWithText("Join link on").performScrollTo().performClick()
        rule.shown("Join link is off")
        assertFalse(runBlocking { app.api.ownerJoinLink() }.enabled)

        rule.onNodeWithText("Reset link").performScrollTo().performClick()
        rule.onNodeWithText("Reset the join link?").assertExists()
        rule.onAllNodesWithText("Reset link")[1].performClick()
        rule.shown("New link ready. The old link no longer works.")
        val now = runBlocking { app.api.ownerJoinLink() }
        assertNotEquals(old.code, now.code)
        rule.shown(now.url)
    }
}
