/*
 * Tests the app lock, auto-lock timing and screenshot blocking. A shadowed KeyguardManager reports
 * whether the phone has a screen lock, and Robolectric hands back the result of the
 * confirm-credential screen. The tests move ShadowSystemClock to set how long the app was away.
 * SecurityState is one shared object whose locked flag and launch mark carry across calls, so its
 * order of callbacks (stopped, started, resumed) decides whether it locks.
 */
package com.pelnotix.staff.ui.security

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelnotix.staff.MainActivity
import com.pelnotix.staff.StandInTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The app lock with the phone's own credential, its auto-lock timing, and screenshot blocking. */
@RunWith(RobolectricTestRunner::class)
class SecurityJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Matches by substring, so longer messages containing the text count.
     */
    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Sets whether the shadowed device reports a secure screen lock.
     */
    private fun phoneHasScreenLock(on: Boolean) =
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(on)

    @Test fun lockNeedsAScreenLockThenTurnsOnAndOffWithTheCredential() {
        // show returns the hosting activity, whose window flags are checked later.
        val screen = show { SecuritySettingsScreen(onBack = {}) }
        rule.onNodeWithText("Lock the app").performClick()
        rule.waitUntil(30_000) { seen("Set a screen lock first") }
        // Without a screen lock, the switch only shows a message and the setting stays off.
        assertFalse(app.store.appLockEnabled)

        phoneHasScreenLock(true)
        rule.onNodeWithText("Lock the app").performClick()
        rule.waitUntil(30_000) { seen("App lock is on") }
        assertTrue(app.store.appLockEnabled)
        // "After 5 minutes away" is stored as 300 seconds.
        rule.onNodeWithText("After 5 minutes away").performScrollTo().performClick()
        assertEquals(300, app.store.lockTimeoutSec)
        rule.onNodeWithText("Block screenshots").performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(app.store.blockScreenshots)
        // Blocking screenshots sets FLAG_SECURE on the activity's window.
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // Turning the lock off asks the phone to confirm it is the owner.
        rule.onNodeWithText("Lock the app").performScrollTo().performClick()
        rule.waitForIdle()
        val prompt = shadowOf(screen).nextStartedActivityForResult
        assertNotNull(prompt)
        // Turning the lock off starts a credential activity for a result. The setting stays on
        // until RESULT_OK comes back.
        assertTrue(app.store.appLockEnabled)
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        rule.waitUntil(30_000) { seen("App lock is off") }
        assertFalse(app.store.appLockEnabled)
    }

    @Test fun mainActivityLocksAfterTheTimeoutAndTheCredentialUnlocks() {
        signIn(STAFF, password(STAFF))
        phoneHasScreenLock(true)
        app.store.appLockEnabled = true
        app.store.lockTimeoutSec = 60
        // setup() takes the activity through create, start and resume.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            main.pause().stop()
            // 59 seconds away against a 60-second timeout does not lock; 60 seconds does, so the
            // timeout itself counts as reached.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(59))
            main.restart().start().resume()
            assertFalse(SecurityState.locked)
            main.pause().stop()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
            main.restart().start().resume()
            assertTrue(SecurityState.locked)
            rule.waitUntil(30_000) { seen("Pelnotix is locked") }
            // When locked, the activity starts the credential prompt, and an OK result clears the
            // lock.
            val prompt = shadowOf(main.get()).nextStartedActivityForResult
            assertNotNull(prompt)
            shadowOf(main.get()).receiveResult(prompt.intent, Activity.RESULT_OK, null)
            rule.waitUntil(30_000) { !SecurityState.locked }
        } finally {
            main.get().findViewById<android.view.ViewGroup>(android.R.id.content)?.removeAllViews()
            main.pause().stop().destroy()
        }
    }

    @Test fun autoLockRules() {
        signIn(STAFF, password(STAFF))
        val store = app.store
        SecurityState.onActivityResumed() // spends a shield an outside screen of an earlier test left set
        // Simulates one trip away: it clears the lock, optionally marks an outside screen the app
        // opened, stops, moves the clock, starts and resumes. It returns whether that left the app
        // locked.
        fun away(seconds: Long, rotating: Boolean = false, external: Boolean = false): Boolean {
            SecurityState.locked = false
            if (external) SecurityState.markExternalLaunch()
            SecurityState.onActivityStopped(rotating)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            SecurityState.onActivityStarted(store)
            SecurityState.onActivityResumed()
            return SecurityState.locked
        }
        store.appLockEnabled = true
        store.lockTimeoutSec = 0
        // With a zero timeout, even 0 seconds away locks.
        assertTrue("a zero timeout locks on every return", away(0))
        assertFalse("a rotation is no leaving", away(3600, rotating = true))
        assertFalse("a screen the app opened is spared", away(300, external = true))
        // The external-launch pass covers 300 seconds but not 600.
        assertTrue("but not past ten minutes", away(600, external = true))
        // The earlier trip's resume used up the mark, so one plain second with a zero timeout
        // locks.
        assertTrue("the spared launch is spent on resume", away(1))
        store.lockTimeoutSec = 60
        assertFalse(away(59))
        assertTrue(away(60))
        store.appLockEnabled = false
        assertFalse("lock off never locks", away(3600))
        store.appLockEnabled = true
        SecurityState.locked = true
        // Disabling the lock through setLockEnabled also clears an active lock.
        SecurityState.setLockEnabled(store, false)
        assertFalse("turning the lock off unlocks", SecurityState.locked)
    }
}
