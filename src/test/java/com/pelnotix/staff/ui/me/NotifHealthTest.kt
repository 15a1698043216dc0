/*
 * Tests the notification health screen. A test push from the server to a registered token is
 * delivered and reported, and a locally posted test notification appears with its title. The
 * screen's fixes recreate a deleted message channel and turn sound back on. For an owner with no
 * phone known to the server, the screen offers registration, which then reports the missing
 * Firebase setup.
 */
package com.pelnotix.staff.ui.me

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.push.Notifier
import com.pelnotix.staff.push.deliver
import com.pelnotix.staff.push.newToken
import com.pelnotix.staff.push.posted
import com.pelnotix.staff.push.pushed
import com.pelnotix.staff.push.title
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notification health screen, its fixes and its two tests. */
@RunWith(RobolectricTestRunner::class)
class NotifHealthTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Each control is scrolled into view before the click, since the screen can be taller than the
     * viewport.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun waitForText(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun serverTestArrivesAndLocalTestPosts() {
        signIn(STAFF, password(STAFF))
        // Registers tok-health, so the server knows exactly one phone, as the "Sent to 1" text
        // confirms.
        newToken(app, "tok-health")
        show { NotifHealthScreen(onBack = {}) }
        click("Send test notification")
        waitForText("Sent to 1 phone(s).")
        // The screen only says Push works after the test push sent to tok-health has been
        // delivered.
        deliver(pushed(server, "tok-health", "test"))
        waitForText("Push works.")

        click("Play test notification")
        waitForText("Test notification posted.")
        assertEquals("Pelnotix test", posted(app).single().title)
    }

    @Test fun fixesRepairTheChannelAndAnUnknownPhoneIsOfferedRegistration() {
        signIn(OWNER, password(OWNER))
        val nm = app.getSystemService(NotificationManager::class.java)!!
        app.store.soundOn = false
        // The channel id is read after sound is turned off, so the channel removed is the one for
        // the current settings.
        nm.deleteNotificationChannel(Notifier.messagesChannelId(app.store))
        show { NotifHealthScreen(onBack = {}) }
        click("Create it again")
        waitForText("Message sound is off in the app")
        click("Turn sound on")
        waitForText("Message sound is on")
        assertTrue(app.store.soundOn)

        // The owner has no phone registered with the server.
        click("Send test notification")
        waitForText("The server does not know any phone for your account yet.")
        click("Register this phone again")
        // No FirebaseApp exists in this test, so registering reports the missing setup.
        waitForText("This app build has no Firebase setup, so push cannot work.")
    }
}
