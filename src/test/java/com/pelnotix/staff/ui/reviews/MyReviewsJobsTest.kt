package com.pelnotix.staff.ui.reviews

import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import com.pelnotix.staff.StandInTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DAY
import stubs.Review
import stubs.now

/** A staff member reads their own rating and reviews, page by page, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MyReviewsJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun myReviewsShowTheRatingAndPageOnAfterAFailedPage() {
        // Customers rate from the web: 20 older 3-star reviews join Sam's two seeded ones (5 and 4).
        synchronized(server.state) {
            repeat(20) { i ->
                server.state.reviews += Review(server.state.nid(), 1, 1, 3, 3, "Old review $i").also { it.createdAt = now() - (20 + i) * DAY }
            }
        }
        signIn(STAFF, password(STAFF))
        val token = app.store.token!!
        val model = ReviewsMineViewModel(app)
        show { MyReviewsScreen(onBack = {}, model = model) }
        waitForText("Fast and friendly.")
        // 69 stars over 22 reviews, in the top bar and the hero.
        rule.onNodeWithText("3.1 average · 22 reviews").assertExists()
        rule.onNodeWithText("22 reviews").assertExists()

        // The session ends before the footer asks for page 2: the footer shows why, with a retry.
        synchronized(server.state) { server.state.sessions.remove(token) }
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("more")
        waitForText("Unauthenticated.")
        rule.onNodeWithText("Old review 19").assertDoesNotExist()

        synchronized(server.state) { server.state.sessions[token] = 3 }
        rule.onNodeWithText("Try again").performClick()
        waitFor { model.state.value.reviews.size == 22 }
        rule.onNode(hasScrollToKeyAction()).performScrollToNode(hasText("Old review 19"))
        rule.onNodeWithText("Unauthenticated.").assertDoesNotExist()
    }
}
