/*
 * Tests StarredViewModel against the test server, plus its pure dedupe helper. bound() makes a
 * model, binds it to a chat kind and id, and waits until the state is loaded and running() returns
 * 1. That same count is awaited after star changes. The undo test unstars two rows, then restars
 * them at the indexes unstar returned. The failure test swaps in a token the server refuses and
 * checks that the row comes back, a toast is sent and the server flag stays set.
 */
package com.pelnotix.staff.ui.starred

import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.ChatRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.StarItem
import com.pelnotix.staff.data.setStar
import com.pelnotix.staff.ui.running
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The starred view model's rules on the stand-in: scope, undo position, a star change that fails. */
@RunWith(RobolectricTestRunner::class)
class StarredRulesTest : StandInTest() {
    private fun convOf(customer: Long) = synchronized(server.state) { server.state.convs.values.first { it.customerId == customer } }
    private fun starred(kind: String, id: Long) = synchronized(server.state) { server.state.isStarred(server.state.users[3]!!, kind, id) }

    private fun bound(kind: String?, chat: Long) = StarredViewModel(app).apply {
        bind(kind, chat)
        // Both conditions are needed: the list is filled and the model has settled before a test
        // reads or changes it.
        waitFor { state.value.loaded && running() == 1 }
    }

    @Test fun starsAreDedupedByChatKindAndMessage() {
        // Only the kind, chat id and message id vary; the other fields are blank or derived from
        // them.
        fun star(kind: String, chat: Long, msg: Long) = StarItem("", ChatRef(kind, chat, "c$chat", null), Message.from(JSONObject().put("id", msg)))
        val list = listOf(star("direct", 1, 5), star("group", 1, 5), star("direct", 2, 5), star("direct", 1, 6))
        // The key is chat kind plus message id, and the first one is kept. group/5 survives beside
        // direct/5, direct chat 2 message 5 is dropped as a repeat of direct/5 whatever its chat
        // id, and message 6 stays.
        assertEquals(listOf(list[0], list[1], list[3]), starredDedupe(list))
    }

    @Test fun bindKeepsOnlyAKnownKindAndScopesTheList() {
        signIn(STAFF, password(STAFF))
        val g = synchronized(server.state) { server.state.groups.values.first() }
        val m = synchronized(server.state) { g.msgs.first { it.body == "New samples ship next week." } }
        runBlocking { app.api.setStar("group", m.id, starred = true) }
        val scoped = bound("group", g.id)
        assertEquals(listOf(m.id), scoped.state.value.items.map { it.message.id })
        // An unknown kind is discarded. The model falls back to the all-chats view, with kind null
        // and chat id 0, and that list still holds the group star.
        val all = bound("folder", g.id)
        assertNull(all.state.value.kind)
        assertEquals(0L, all.state.value.chatId)
        assertTrue(all.state.value.items.any { it.message.id == m.id })
    }

    @Test fun undoPutsARowBackAtItsPlaceClampedToTheShorterList() {
        signIn(STAFF, password(STAFF))
        val conv = convOf(1)
        val ids = synchronized(server.state) { conv.msgs.take(3).map { it.id } }
        ids.forEach { runBlocking { app.api.setStar("direct", it, starred = true) } }
        val vm = bound("direct", conv.id)
        // The three stars arrive as rows a, b and c in this order, which is the order compared
        // after undo.
        val (a, b, c) = vm.state.value.items
        // unstar returns the index the row held: c at 2 of three rows, then b at 1 of the
        // remaining two.
        assertEquals(2, vm.unstar(c))
        assertEquals(1, vm.unstar(b))
        waitFor { vm.running() == 1 }
        assertTrue(!starred("direct", b.message.id) && !starred("direct", c.message.id))
        // After both unstars the list is [a]. Restoring c at 2 clamps to the end, giving [a, c],
        // and b at 1 then goes between them, giving a, b, c.
        vm.restar(c, 2)
        vm.restar(b, 1)
        assertEquals(listOf(a, b, c), vm.state.value.items)
        waitFor { vm.running() == 1 }
        assertTrue(starred("direct", b.message.id) && starred("direct", c.message.id))
    }

    @Test fun aFailedUnstarBringsTheRowBackWithAToast() {
        signIn(STAFF, password(STAFF))
        val conv = convOf(2)
        val last = synchronized(server.state) { conv.msgs.last().id }
        runBlocking { app.api.setStar("direct", last, starred = true) }
        val vm = bound("direct", conv.id)
        val items = vm.state.value.items
        val toasts = mutableListOf<String>()
        // UNDISPATCHED runs the collector up to its first suspension before launch returns, so a
        // toast sent right after unstar is not missed.
        val sub = CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.UNDISPATCHED) { vm.toasts.collect { toasts += it } }
        val token = app.store.token
        // With a token the server refuses, the star request fails. The finally restores the real
        // token and stops collecting even if the wait times out.
        app.store.token = "ended"
        try {
            vm.unstar(items[0])
            waitFor { toasts.isNotEmpty() }
        } finally {
            app.store.token = token
            sub.cancel()
        }
        // On failure the row is put back, so the list equals the one from before unstar.
        assertEquals(items, vm.state.value.items)
        assertEquals(listOf("Unauthenticated."), toasts)
        assertTrue(starred("direct", items[0].message.id))
    }
}
