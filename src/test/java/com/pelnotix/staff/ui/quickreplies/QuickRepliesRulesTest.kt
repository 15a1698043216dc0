/*
 * Tests how QuickRepliesViewModel edits and deletes quick replies against the server's saved list.
 * Each test signs in, waits for the first load, and sometimes changes the server through app.api
 * behind the view model's back. It then calls edit or delete and waits for running() to reach 0.
 * Finally it checks both the view model's items and the replies kept in server.state.
 */
package com.pelnotix.staff.ui.quickreplies

import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.ui.running
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An edit is an add and then a delete: the rules around it on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class QuickRepliesRulesTest : StandInTest() {
    /**
     * Reads user 3's replies under the state's lock as id and text pairs. Comparing two snapshots
     * therefore catches any reply that was added, removed or renamed.
     */
    private fun saved() = synchronized(server.state) { server.state.quickReplies.filter { it.userId == 3L }.map { it.id to it.text } }

    /**
     * Waits until loading is over and no job runs. Without this wait, items could still be empty
     * and first() or last() would throw.
     */
    private fun loaded() = QuickRepliesViewModel(app).apply { waitFor { !state.value.loading && running() == 0 } }

    @Test fun anUnchangedEditOnlyClosesTheSheet() {
        signIn(STAFF, password(STAFF))
        val vm = loaded()
        val before = saved()
        val old = vm.state.value.items.first()
        var closed = false
        // The new text differs only by surrounding spaces, so it counts as unchanged. The callback
        // has already run when edit returns, and the adding flag is off.
        vm.edit(old, "  ${old.text} ") { closed = true }
        assertTrue(closed)
        assertFalse(vm.state.value.adding)
        // The server snapshot is compared only after every job has ended, so a late add or delete
        // would show up as a difference.
        waitFor { vm.running() == 0 }
        assertEquals(before, saved())
    }

    @Test fun whenTheOldReplyCannotBeDeletedItIsPutBack() {
        signIn(STAFF, password(STAFF))
        val vm = loaded()
        // The last item is used because after the failed delete the list must end with the new
        // reply followed by the restored old one.
        val old = vm.state.value.items.last()
        // Removed meanwhile on another phone: the delete after the add finds nothing.
        runBlocking { app.api.deleteQuickReply(old.id) }
        val toasts = mutableListOf<String>()
        // The UNDISPATCHED start attaches the collector before edit is called, so a toast sent
        // during the edit reaches the list.
        val sub = CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.UNDISPATCHED) { vm.toasts.collect { toasts += it } }
        var closed = false
        vm.edit(old, "Shipped today.") { closed = true }
        waitFor { vm.running() == 0 && toasts.isNotEmpty() }
        sub.cancel()
        assertTrue(closed)
        // The sheet still closes. The new reply stays, and the old reply is put back right after
        // it instead of vanishing from the list.
        assertEquals(listOf("Shipped today.", old.text), vm.state.value.items.takeLast(2).map { it.text })
        // Exactly one toast is sent, telling the user that the add succeeded and the delete did
        // not.
        assertEquals(listOf("Saved as a new reply. The old one could not be removed."), toasts)
        assertTrue(saved().any { it.second == "Shipped today." })
    }

    @Test fun aFailedDeletePutsBackOnlyThatReply() {
        signIn(STAFF, password(STAFF))
        // Both replies are created before the view model loads, so its first list already holds
        // them.
        val (a, b) = runBlocking { listOf(app.api.addQuickReply("Back at nine."), app.api.addQuickReply("Closed on Sunday.")) }
        val vm = loaded()
        // The ids of every other reply, kept in list order, form the part of the list that both
        // deletes must leave untouched.
        val others = vm.state.value.items.map { it.id } - setOf(a.id, b.id)
        // a was removed meanwhile on another phone, so its delete fails here while b's goes through.
        runBlocking { app.api.deleteQuickReply(a.id) }
        vm.delete(a.id)
        vm.delete(b.id)
        waitFor { vm.running() == 0 }
        // Both deletes are issued without waiting in between. Only a's failed delete puts a back,
        // after the others, while b's removal stands.
        assertEquals(others + a.id, vm.state.value.items.map { it.id })
    }
}
