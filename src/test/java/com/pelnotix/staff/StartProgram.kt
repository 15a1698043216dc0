package com.pelnotix.staff

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the program (not a test; surefire's default includes leave it out): the stand-in of stubs/ on
 * 127.0.0.1, then MainActivity under Robolectric pointed at it, signed out, and writes a picture of the
 * first screen to target/start-screen.png. With -Dlogin=<a seeded email> it goes on through onboarding,
 * signs in on the login screen and writes the screen it lands on to target/start-landing.png.
 *
 *     mvn -q -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false [-Dlogin=staff@example.com]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        println("Stand-in at ${server.url}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The splash stays 650 ms on the compose clock, and then fades.
        rule.mainClock.advanceTimeBy(1_000)
        picture(activity, "start-screen.png")
        val email = System.getProperty("login")?.takeIf { it.isNotBlank() } ?: return
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Maybe later").performClick()
        rule.onNode(hasSetTextAction() and hasText("name@company.com")).performTextInput(email)
        rule.onNode(hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextInput(password(email))
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        waitFor { app.store.isLoggedIn }
        // The landing screen's own requests get 3 s to come back.
        val settled = System.currentTimeMillis() + 3_000
        waitFor { System.currentTimeMillis() > settled }
        picture(activity, "start-landing.png")
    }

    /** Draws the activity's window into a PNG under target/. */
    private fun picture(activity: Activity, name: String) {
        rule.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/$name")
    }
}
