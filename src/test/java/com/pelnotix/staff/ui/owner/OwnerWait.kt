package com.pelnotix.staff.ui.owner

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The compose rule's wait, with the main looper run and its clock moved on (as StandInTest.waitFor). */
internal fun ComposeTestRule.until(done: () -> Boolean) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    done()
}

/** Waits until some node shows [text]. */
internal fun ComposeTestRule.shown(text: String) = until { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
