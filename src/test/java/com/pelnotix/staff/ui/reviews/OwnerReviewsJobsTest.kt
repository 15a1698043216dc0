/*
 * UI tests of the owner's review list, with reviews added straight into the server's state under
 * its lock. The first test filters by staff member, hides the newest review, brings it back
 * through the Hidden chip and then filters by rating. It checks each step against the server
 * through app.api. The second test drives ReviewsOwnerViewModel directly: the review is deleted on
 * the server before a hide, so the view model must roll the card back.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.ownerReviews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Review

/** The owner reviews the staff's ratings, filters them and hides or shows a review, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OwnerReviewsJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requires a click action, so a filter chip is matched rather than a card text such as a
     * rating "4".
     */
    private fun chip(label: String) = rule.onNode(hasText(label) and hasClickAction())

    /**
     * Appends under the lock with a fresh id from nid(), and returns the review so a test can
     * remove it later.
     */
    private fun addReview(staffId: Long, rating: Int, comment: String) = synchronized(server.state) {
        Review(server.state.nid(), 1, 3, staffId, rating, comment).also { server.state.reviews += it }
    }

    @Test fun ownerPicksAStaffMemberHidesAReviewAndBringsItBack() {
        // A customer also rated the owner, who answers chats too.
        addReview(2, 2, "Slow answer.")
        signIn(OWNER, password(OWNER))
        show { OwnerReviewsScreen(onBack = {}) }
        waitForText("Slow answer.")
        // Before any filter, the list shows the new review as well as reviews labelled for Sam
        // Staff.
        rule.onNodeWithText("For Sam Staff").assertExists()

        rule.onNodeWithText("Staff member").performClick()
        waitForText("Sam Staff")
        // The name can match more than one node, so the first one is clicked.
        rule.onAllNodesWithText("Sam Staff").onFirst().performClick()
        // Picking Sam drops the other staff member's review. The test waits for it to go before
        // looking for Sam's reviews.
        waitFor { rule.onAllNodesWithText("Slow answer.").fetchSemanticsNodes().isEmpty() }
        waitForText("Fast and friendly.")

        // The newest review is the first card.
        rule.onAllNodesWithText("Hide review").onFirst().performScrollTo().performClick()
        waitForText("Review hidden")
        // The server's hidden list, requested with hidden = "1", now holds only the review that
        // was hidden.
        assertEquals(listOf("Fast and friendly."), runBlocking { app.api.ownerReviews(hidden = "1") }.reviews.map { it.comment })

        chip("Hidden").performClick()
        waitForText("Show review")
        rule.onNodeWithText("Fast and friendly.").assertExists()
        // Under the Hidden chip only hidden reviews show, so the visible "Helpful." is absent.
        rule.onNodeWithText("Helpful.").assertDoesNotExist()
        rule.onNodeWithText("Show review").performScrollTo().performClick()
        waitForText("Review is visible again")
        // After Show review, the server has no hidden reviews left.
        assertEquals(emptyList<Review>(), runBlocking { app.api.ownerReviews(hidden = "1") }.reviews)

        // The rating chip "4" narrows the list to that rating, so the other review disappears.
        chip("4").performClick()
        waitForText("Helpful.")
        rule.onNodeWithText("Fast and friendly.").assertDoesNotExist()
    }

    @Test fun aFailedHideRollsTheCardBackWithTheServersMessage() {
        val gone = addReview(3, 1, "Gone soon")
        signIn(OWNER, password(OWNER))
        val vm = ReviewsOwnerViewModel(app)
        val toasts = mutableListOf<String>()
        // Dispatchers.Unconfined starts the collector at once on this thread, so it is subscribed
        // before setHidden runs.
        val collecting = CoroutineScope(Dispatchers.Unconfined).launch { vm.toasts.collect { toasts += it } }
        // With these load arguments, only the new review is listed, as single() later requires.
        vm.load(null, "1")
        waitFor { vm.state.value.reviews.isNotEmpty() }
        // Deleted on the server before the owner taps.
        synchronized(server.state) { server.state.reviews.remove(gone) }
        // The review no longer exists on the server, so the hide fails. The card must return to
        // not hidden, the busy set must be empty, and the toast must carry the server's message.
        vm.setHidden(vm.state.value.reviews.single(), true)
        waitFor { toasts.isNotEmpty() }
        assertEquals(listOf("Not found."), toasts)
        assertFalse(vm.state.value.reviews.single().hidden)
        assertEquals(emptySet<Long>(), vm.state.value.busyIds)
        collecting.cancel()
    }
}
