/*
 * Covers onboarding, sign-in, sign-out and a session the server ends, using Compose tests under
 * Robolectric. The tests walk the onboarding slides and primer, show the login form's local and
 * server errors, and refuse a disabled account with the server's reason. They also check that
 * sign-out clears the device registration, the session and the lock, and that a server-ended
 * session shows its reason on the next login screen. Several tests switch off the user under key 3
 * in server.state while holding its lock and switch it back on in finally. The last test also
 * resets SessionGuard's private finishedOnce flag by reflection before and after it runs.
 */
package com.pelnotix.staff.ui.login

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.SessionGuard
import com.pelnotix.staff.ui.me.MeViewModel
import com.pelnotix.staff.ui.onboarding.OnboardingScreen
import com.pelnotix.staff.ui.security.SecurityState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Onboarding, sign-in, sign-out and a session the server ends, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))
    private fun password() = rule.onNode(hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))

    @Test fun onboardingSlidesThenPrimerFinish() {
        var done = false
        show { OnboardingScreen(onDone = { done = true }) }
        // Two Continue taps page through the slides; Get started ends them, and onboarding is
        // recorded as done before the primer appears.
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Get started").performClick()
        rule.onNodeWithText("Stay in the loop").assertExists()
        assertTrue(app.store.onboardingDone)
        // Declining the primer still finishes onboarding through onDone.
        rule.onNodeWithText("Maybe later").performClick()
        assertTrue(done)
    }

    @Test fun signInShowsErrorsThenSignsTheOwnerIn() {
        var signedIn = false
        val model = LoginViewModel(app)
        show { LoginScreen(afterLogin = { signedIn = true }, model = model) }
        // The keyboard's Done sends the form even while the Sign in button is disabled.
        password().performImeAction()
        // With the email empty, the form reports its own error and no server call is checked here.
        rule.onNodeWithText("Enter the email your owner gave you.").assertExists()

        field("name@company.com").performTextInput(OWNER)
        password().performTextInput("wrong-pass")
        // Matching on a click action picks the button rather than any other node with the text
        // Sign in.
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        waitFor { model.error != null }
        // The screen shows its own wording, which differs from the server's message checked next.
        rule.onNodeWithText("Wrong email or password. Check them and try again.").assertExists()
        // The server's own message travels in the exception.
        val e = runCatching { runBlocking { app.api.login(OWNER, "wrong-pass") } }.exceptionOrNull() as ApiException
        assertEquals(401 to "Wrong email or password.", e.status to e.message)

        // Replacement overwrites wrong-pass instead of appending to it.
        password().performTextReplacement(password(OWNER))
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        waitFor { signedIn }
        assertTrue(app.store.isLoggedIn)
        assertTrue(app.store.account!!.isOwner)
        assertEquals("Olivia Owner", app.store.user!!.name)
    }

    @Test fun aDisabledAccountCannotSignInAndSeesTheServersReason() {
        // The test relies on key 3 being STAFF's user, since it then signs in as STAFF.
        synchronized(server.state) { server.state.users[3]!!.isActive = false }
        try {
            val model = LoginViewModel(app)
            model.onEmailChange(STAFF); model.onPasswordChange(password(STAFF))
            // The result is not assumed to be ready when submit returns; the test waits for
            // model.error.
            model.submit {}
            waitFor { model.error != null }
            // Here the server's reason is shown as it was sent.
            assertEquals("Your account was turned off by the owner.", model.error)
            assertFalse(app.store.isLoggedIn)
        } finally {
            synchronized(server.state) { server.state.users[3]!!.isActive = true }
        }
    }

    @Test fun signOutDropsDeviceSessionAndLock() {
        signIn(OWNER, password(OWNER))
        val token = app.store.token!!
        // The token is registered with the server so that sign-out has a device entry to remove.
        app.store.fcmToken = "fcm-sign-out"
        runBlocking { app.api.registerDevice("fcm-sign-out") }
        // The lock is set first so the test can check that sign-out clears it.
        SecurityState.locked = true
        var done = false
        MeViewModel(app).signOut { done = true }
        waitFor { done }
        assertFalse(app.store.isLoggedIn)
        assertFalse(SecurityState.locked)
        // Both server records must be gone: the device by its token, and the session by the token
        // saved before sign-out.
        synchronized(server.state) {
            assertFalse(server.state.devices.containsKey("fcm-sign-out"))
            assertFalse(server.state.sessions.containsKey(token))
        }
    }

    @Test fun aSessionTheServerEndsSignsOutWithItsReason() {
        signIn(STAFF, password(STAFF))
        // SessionGuard checks at most once a minute in a process: this test starts, and leaves the
        // next one, outside that window.
        val guardRan = SessionGuard::class.java.getDeclaredField("finishedOnce").apply { isAccessible = true }
        // Cleared before the test so the guard's once-a-minute limit does not skip this check.
        guardRan.setBoolean(null, false)
        synchronized(server.state) { server.state.users[3]!!.isActive = false }
        try {
            // The direct call fails with the server's account_disabled code, and the sign-out it
            // leads to is what the wait below observes.
            val e = runCatching { runBlocking { app.api.me() } }.exceptionOrNull() as ApiException
            assertEquals("account_disabled", e.code)
            waitFor { !app.store.isLoggedIn }
            assertEquals("account_disabled", app.store.lastSignOutReason)
            show { LoginScreen(afterLogin = {}, model = LoginViewModel(app)) }
            rule.onNodeWithText("Account turned off", substring = true).assertExists()
            // reasonText gives the display text for the code; !! fails the test if there is none.
            rule.onNodeWithText(SessionGuard.reasonText("account_disabled")!!, substring = true).assertExists()
            // Showing the login screen clears the stored reason, so it is shown only once.
            assertNull(app.store.lastSignOutReason)
        } finally {
            guardRan.setBoolean(null, false)
            synchronized(server.state) { server.state.users[3]!!.isActive = true }
        }
    }
}
