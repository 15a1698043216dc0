package com.pelnotix.staff.ui.owner

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the paused main looper and moves its clock on, so that posted resumptions and debounces run. */
private fun idleMain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

/** Waits until [done] holds, for view models whose work ends on the main thread while their requests run elsewhere. */
internal fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idleMain()
        Thread.sleep(10)
    }
}

/** The compose rule's wait, with the main looper's clock moved on as in [waitFor]. */
internal fun ComposeTestRule.until(done: () -> Boolean) = waitUntil(10_000) { idleMain(); done() }

/** Waits until some node shows [text]. */
internal fun ComposeTestRule.shown(text: String) = until { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
