/*
 * Robolectric Compose tests for the staff subscription screen and SubscribeViewModel against the
 * test server. The first seeds extra approved entries for user 3 to force history paging. The
 * second sends a payment request with a note and a PNG proof, and checks that a second model's
 * send is refused. It then cancels the request through the confirm dialog. Server entries are read
 * under the state lock, and toasts from both models go into one list.
 */
package com.pelnotix.staff.ui.subscription

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelnotix.staff.StandInTest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SubEntry

/** The staff member's own subscription, its history, and payment requests, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Only entries of user 3, copied under the state lock.
     */
    private fun staffEntries() = synchronized(server.state) { server.state.subEntries.filter { it.userId == 3L } }

    @Test fun statusAndHistoryPages() {
        signIn(STAFF, password(STAFF))
        synchronized(server.state) {
            // Adding 21 approved entries to the seeded ones makes more than one page of history.
            repeat(21) { server.state.subEntries += SubEntry(server.state.nid(), 3, "manual_extend").also { it.status = "approved" } }
        }
        val total = staffEntries().size
        val vm = SubscribeViewModel(app)
        show { SubscribeScreen(onBack = {}, onSignOut = {}, model = vm) }
        waitFor { vm.state.value.historyLoaded }
        assertEquals("active", vm.state.value.sub!!.status)
        rule.onNodeWithText("PKR 1,500").assertExists()
        // The first history page holds 20 rows and flags that more exist.
        assertEquals(20 to true, vm.state.value.history.size to vm.state.value.historyHasMore)
        vm.loadMoreHistory()
        waitFor { !vm.state.value.historyLoadingMore }
        // One more page brings every entry of user 3 and clears the flag, so the rest fits in a
        // single page.
        assertEquals(total to false, vm.state.value.history.size to vm.state.value.historyHasMore)
    }

    @Test fun sendARequestWithProofThenCancelIt() {
        signIn(STAFF, password(STAFF))
        val vm = SubscribeViewModel(app)
        val other = SubscribeViewModel(app) // a second screen, opened before the request exists
        val toasts = mutableListOf<String>()
        // Unconfined collectors start at once on this thread, so both are subscribed before any
        // toast; scope.cancel at the end stops them.
        val scope = CoroutineScope(Dispatchers.Unconfined).apply {
            launch { other.toasts.collect { toasts += it } }
            launch { vm.toasts.collect { toasts += it } }
        }
        show { SubscribeScreen(onBack = {}, onSignOut = {}, model = vm) }
        waitFor { shows("Send request") }

        rule.onNode(hasSetTextAction() and hasText("e.g. Paid with JazzCash", substring = true)).performTextInput("Paid, ref 77")
        val png = File(app.cacheDir, "proof.png").apply {
            // A real 40 by 30 PNG in the app cache gives pickProof an image file it can read.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        vm.pickProof(Uri.fromFile(png))
        waitFor { shows("Screenshot added") }
        rule.onNodeWithText("Send request").performClick()
        waitFor { shows("Waiting for the owner") }
        // single fails the test unless exactly one pending entry exists; that entry must carry the
        // note and a proof URL.
        val sent = staffEntries().single { it.status == "pending" }
        assertEquals("Paid, ref 77", sent.note)
        assertNotNull(sent.proofUrl)

        // The second model was built before the request existed. Its send is refused with a toast,
        // and the pending count below stays 1.
        other.onNoteChange("again")
        toasts.clear()
        other.send()
        waitFor { toasts.isNotEmpty() }
        assertEquals("You already have a request waiting.", toasts.single())
        toasts.clear()
        assertEquals(1, staffEntries().count { it.status == "pending" })

        rule.onNodeWithText("Cancel request").performClick()
        // Once the dialog opens, two nodes read Cancel request. Matching a dialog ancestor picks
        // the confirm button.
        rule.onNode(hasText("Cancel request") and hasAnyAncestor(isDialog())).performClick()
        waitFor { toasts.isNotEmpty() }
        assertEquals("Request cancelled", toasts.single())
        assertEquals("cancelled", staffEntries().single { it.id == sent.id }.status)
        waitFor { shows("Send request") }
        scope.cancel()
    }
}
