package com.pelnotix.staff

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.pelnotix.staff.push.deliver
import com.pelnotix.staff.push.newToken
import com.pelnotix.staff.push.posted
import com.pelnotix.staff.push.pushed
import com.pelnotix.staff.push.style
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The program's start: MainActivity as Android launches it, AppRoot's routes, the shell, realtime and the links in. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest : StandInTest() {
    /**
     * An empty rule has no activity of its own: it finds the screens of the activities that launch
     * builds.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Kept so close can destroy every activity a test launched; a live one would leave its screen
     * for the next test's rule to find.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Launches MainActivity (with [intent], as a link or a notification would); its view models get this test's App. */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        // Same reset as the base's show: the default factory keeps the first App for the whole
        // process.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        return Robolectric.buildActivity(MainActivity::class.java, intent).also { launched += it }.setup()
            // The splash stays 650 ms on the compose clock, and then fades.
            .also { rule.mainClock.advanceTimeBy(1_000) }
    }

    /** Opens the Chats tab once the staff home is up and its update prompt (the stand-in has a newer release) is put off. */
    private fun openChats() {
        // The home screen loads over the network, so the prompt appears only once the looper has
        // run that work.
        waitFor { shows("Update available") }
        rule.onNodeWithText("Later").performClick()
        rule.onNode(hasText("Chats") and hasClickAction()).performClick()
        waitFor { shows("Unread") && shows("Bea Lopez") }
    }

    @After fun close() = launched.forEach { it.pause().stop().destroy() }

    /**
     * Matches on a substring, so a label inside a longer text also counts.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun composer() = rule.onNode(hasSetTextAction() and hasContentDescription("Message"))
    /**
     * Unlike composer, this does not fail when there is no field: it returns false until a thread
     * is open.
     */
    private fun inThread() = rule.onAllNodes(hasSetTextAction() and hasContentDescription("Message")).fetchSemanticsNodes().isNotEmpty()

    /** Signs in with the login screen's own fields and button. */
    private fun signInOnLogin(email: String) {
        waitFor { shows("name@company.com") }
        rule.onNode(hasSetTextAction() and hasText("name@company.com")).performTextInput(email)
        // The password field has no placeholder text to match, so it is found by its Password
        // semantics key.
        rule.onNode(hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextInput(password(email))
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    private fun landsOn(email: String, vararg texts: String) {
        // Marked done before launching, so start skips onboarding and shows the login screen.
        app.store.onboardingDone = true
        launch()
        signInOnLogin(email)
        waitFor { texts.all { shows(it) } }
    }

    @Test fun firstStartOnboardsThenStaffSignsInToTheStaffTabs() {
        launch()
        waitFor { shows("Every customer chat in one place") }
        rule.onNodeWithText("Skip").performClick()
        waitFor { shows("Maybe later") }
        rule.onNodeWithText("Maybe later").performClick()
        signInOnLogin(STAFF)
        waitFor { listOf("Home", "Chats", "My link", "Me").all { shows(it) } }
        assertTrue(app.store.isLoggedIn && app.store.onboardingDone)
    }

    @Test fun ownerLandsOnTheOverview() = landsOn(OWNER, "Overview", "Staff", "Broadcast")

    @Test fun platformAdminLandsOnAdmin() = landsOn(ADMIN, "Businesses", "More")

    @Test fun pendingStaffLandsOnTheApprovalGate() = landsOn(PENDING, "Waiting for approval")

    @Test fun aMessageAnnouncedOverTheSocketShowsInTheOpenChatList() {
        // The newly signed-in app replays the stand-in's earlier events (a sync from cursor 0): the test waits for that first.
        val seq = synchronized(server.state) { server.state.events.lastOrNull()?.seq ?: 0L }
        signIn(STAFF, password(STAFF))
        launch()
        openChats()
        waitFor { app.realtime.connected.value && app.store.syncCursor >= seq }
        server.customerMessage(2, "Do you ship on Sundays?")
        waitFor { shows("Do you ship on Sundays?") }
    }

    @Test fun aChatOpensFromTheListAndItsTextReachesTheServer() {
        signIn(STAFF, password(STAFF))
        launch()
        openChats()
        rule.onNodeWithText("Ali Khan", substring = true).performClick()
        waitFor { inThread() }
        composer().performTextInput("Sent from the start")
        rule.onNode(hasContentDescription("Send") and hasClickAction()).performClick()
        waitFor {
            synchronized(server.state) {
                server.state.convs.values.any { c -> c.customerId == 1L && c.msgs.any { it.senderType == "staff" && it.body == "Sent from the start" } }
            }
        }
    }

    @Test fun aStaffMemberWithChatsStartsANewGroupFromTheChatsScreen() {
        signIn(STAFF, password(STAFF))
        launch()
        openChats()
        rule.onNode(hasContentDescription("New group") and hasClickAction()).performClick()
        waitFor { shows("Add people, or skip and invite them later") }
    }

    @Test fun aNotificationsTapOpensItsChat() {
        signIn(STAFF, password(STAFF))
        // Registers a push token, so pushed can address a push to this app by that token.
        newToken(app, "tok-start")
        val activity = launch()
        waitFor { shows("My link") }
        // In the background a customer writes, and the push shows a notification.
        activity.pause().stop()
        server.customerMessage(2, "Is the red one back?")
        deliver(pushed(server, "tok-start", "message"))
        // Of the posted notifications, only the message one has a style; its content intent's
        // saved intent is what a tap would deliver.
        val tap = shadowOf(posted(app).single { it.style != null }.contentIntent).savedIntent
        // Brings the stopped activity back and hands it the tap's intent, as Android does for a
        // running activity.
        activity.restart().newIntent(tap).resume()
        waitFor { inThread() && shows("Is the red one back?") }
        rule.onNodeWithText("Bea Lopez", substring = true).assertExists()
    }

    @Test fun aJoinLinkOpensTheJoinScreenWithItsCodeLookedUp() {
        // Launched without signing in: the join screen looks up the code from the link's path.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://pelnotix.example/join/JOINDEMO2024")))
        waitFor { shows("Join Pelnotix Demo Shop") }
    }
}
