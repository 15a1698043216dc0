package com.pelnotix.staff.ui.chats

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.data.chatCounters
import com.pelnotix.staff.data.chats
import com.pelnotix.staff.ui.main.ChatNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubs.Customer

/** The chats list on the stand-in: browse, filter, search, page, live updates, pin, read, mute, resolve. */
@RunWith(RobolectricTestRunner::class)
class ChatsJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private val nav = ChatNav({}, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}, {})

    /**
     * Once its socket is up, the newly signed-in app replays the stand-in's earlier events (a sync
     * from cursor 0) onto the list; the screen is ready when that replay has run and its first page
     * has come (a replayed event can bring a row in before it).
     */
    private fun open(email: String): ChatsViewModel {
        val seq = synchronized(server.state) { server.state.events.lastOrNull()?.seq ?: 0L }
        signIn(email, password(email))
        val vm = ChatsViewModel(app)
        show { ChatsScreen(vm, nav, {}, {}, {}) }
        waitFor { app.realtime.connected.value && app.store.syncCursor >= seq }
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { !vm.state.value.loading }
        return vm
    }

    /** A new customer of the business, given to [staffId], who has just written: their chat is no other test's. */
    private fun customer(name: String, staffId: Long = 3) = synchronized(server.state) {
        Customer(server.state.nid(), 1, staffId).also { it.name = name; server.state.customers[it.id] = it }
    }.also { server.customerMessage(it.id, "Hello") }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** The main looper is run on each check too: the view model's results come back through it. */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun waitForText(text: String) = waitFor { has(text) }
    private fun menu(title: String, action: String) {
        rule.onNodeWithText(title).performTouchInput { longClick() }
        waitForText(action)
        rule.onNode(hasText(action) and hasClickAction()).performClick()
    }

    /** Types into the search field; the list reloads once typing has paused (350 ms on the main looper's clock). */
    private fun search(text: String) {
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
    }

    private fun ChatsViewModel.find(title: String) = state.value.let { it.pinned + it.items }.first { it.title == title }
    private fun server(filter: String, title: String) = runBlocking { app.api.chats(filter, null, null, null, 30) }
        .let { it.pinned + it.chats }.firstOrNull { it.title == title }

    @Test fun chatsListFiltersAndSearchesWithTheUnreadTotal() {
        val vm = open(STAFF)
        waitForText("Ali Khan")
        assertTrue(has("Bea Lopez") && has("Launch crew"))
        val total = runBlocking { app.api.chatCounters() }.unreadMessages
        assertEquals(total, vm.state.value.totalUnread)
        rule.onNodeWithText("$total unread").assertExists()

        rule.onNodeWithText("Unread").performClick()
        waitFor { !has("Bea Lopez") && has("Ali Khan") }
        rule.onNodeWithText("Groups").performClick()
        waitForText("Launch crew")
        assertFalse(has("Ali Khan"))
        rule.onNodeWithText("Resolved").performClick()
        waitForText("Bea Lopez")
        assertFalse(has("Launch crew"))
        rule.onNodeWithText("VIP").performClick()
        waitForText("Ali Khan")
        assertFalse(has("Bea Lopez"))
        rule.onNodeWithText("All").performClick()
        waitFor { has("Bea Lopez") && has("Launch crew") }

        search("bea")
        waitFor { !has("Ali Khan") && has("Bea Lopez") }
        search("zzz")
        waitForText("No chats found")
        rule.onNodeWithText("No chat matches \u201czzz\u201d.").assertExists()
    }

    @Test fun olderChatsLoadAPageAtATime() {
        // 35 more customers of the owner write in.
        repeat(35) { n -> customer("Zed $n", 2) }
        val vm = open(OWNER)
        waitFor { !vm.state.value.loading }
        search("zed")
        waitFor { vm.state.value.items.size == 30 && vm.state.value.hasMore }
        // Near the end of the list the next page loads.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("more")
        waitFor { vm.state.value.items.size == 35 && !vm.state.value.hasMore }
        assertEquals(35, vm.state.value.items.map { it.key }.toSet().size)
    }

    @Test fun aCustomersMessageMovesTheChatUpAndRaisesItsBadge() {
        val cara = customer("Cara Diaz")
        val vm = open(STAFF)
        waitForText("Cara Diaz")
        val before = vm.find("Cara Diaz").unread
        val total = vm.state.value.totalUnread
        server.customerMessage(cara.id, "Is it on its way?")
        waitForText("Is it on its way?")
        val row = vm.find("Cara Diaz")
        assertEquals(before + 1, row.unread)
        assertEquals(row.key, vm.state.value.items.first().key)
        waitFor { vm.state.value.totalUnread == total + 1 }
        assertEquals(runBlocking { app.api.chatCounters() }.unreadMessages, vm.state.value.totalUnread)
    }

    @Test fun pinAndUnpinAChatFromItsMenu() {
        val vm = open(STAFF)
        waitForText("Bea Lopez")
        menu("Bea Lopez", "Pin chat")
        // The "Pinned" section header stands beside the "Pinned" filter chip.
        waitFor { rule.onAllNodesWithText("Pinned").fetchSemanticsNodes().size == 2 }
        assertTrue(vm.state.value.pinned.any { it.title == "Bea Lopez" })
        // The row is pinned at once, the pin sent after.
        waitFor { server("pinned", "Bea Lopez")?.pinned == true }

        menu("Bea Lopez", "Unpin chat")
        waitFor { rule.onAllNodesWithText("Pinned").fetchSemanticsNodes().size == 1 }
        assertTrue(vm.state.value.pinned.isEmpty())
        waitFor { server("all", "Bea Lopez")?.pinned == false }
    }

    @Test fun markAChatReadFromItsMenu() {
        customer("Dan Ortiz", 2)
        val vm = open(OWNER)
        waitForText("Dan Ortiz")
        val row = vm.find("Dan Ortiz")
        assertTrue(row.unread > 0)
        val total = vm.state.value.totalUnread
        menu("Dan Ortiz", "Mark as read")
        waitFor { vm.find("Dan Ortiz").unread == 0 }
        assertEquals(total - row.unread, vm.state.value.totalUnread)
        waitFor { server("all", "Dan Ortiz")?.unread == 0 }
        assertEquals(runBlocking { app.api.chatCounters() }.unreadMessages, vm.state.value.totalUnread)
    }

    /** Swiping a row left reads it while it has unread messages, and after that offers the mute choices. */
    @Test fun swipingLeftReadsAnUnreadChatElseOffersTheMuteChoices() {
        customer("Eva Moss", 2)
        val vm = open(OWNER)
        waitForText("Eva Moss")
        assertTrue(vm.find("Eva Moss").unread > 0)
        rule.onNodeWithText("Eva Moss").performTouchInput { swipeLeft() }
        waitFor { vm.find("Eva Moss").unread == 0 }
        waitFor { server("all", "Eva Moss")?.unread == 0 }
        assertFalse(has("8 hours"))
        rule.onNodeWithText("Eva Moss").performTouchInput { swipeLeft() }
        waitForText("8 hours")
    }

    @Test fun muteAChatForEightHoursThenUnmuteIt() {
        customer("Finn Hale")
        val vm = open(STAFF)
        waitForText("Finn Hale")
        menu("Finn Hale", "Mute\u2026")
        waitForText("8 hours")
        rule.onNodeWithText("8 hours").performClick()
        waitFor { rule.onAllNodesWithContentDescription("Muted").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(vm.isMuted(vm.find("Finn Hale")))
        server("all", "Finn Hale")!!.let { assertTrue(it.muted && it.mutedUntil != null) }

        menu("Finn Hale", "Unmute")
        waitFor { rule.onAllNodesWithContentDescription("Muted").fetchSemanticsNodes().isEmpty() }
        assertFalse(server("all", "Finn Hale")!!.muted)
    }

    @Test fun markAChatResolvedThenReopenIt() {
        val vm = open(STAFF)
        waitForText("Ali Khan")
        menu("Ali Khan", "Mark as resolved")
        waitForText("Chat marked as resolved")
        assertTrue((vm.find("Ali Khan") as ChatItem.DirectChat).conversation.resolved)
        assertTrue(server("resolved", "Ali Khan") != null)
        // The first note's time runs out, so the next one shows.
        rule.mainClock.advanceTimeBy(5_000)

        menu("Ali Khan", "Reopen chat")
        waitForText("Chat reopened")
        assertFalse((vm.find("Ali Khan") as ChatItem.DirectChat).conversation.resolved)
        assertTrue(server("resolved", "Ali Khan") == null)
    }

    /** The row is changed at once; when the server refuses, it goes back and the server's reason is shown. */
    @Test fun pinAndMarkReadGoBackWhenTheServerRefuses() {
        signIn(STAFF, password(STAFF))
        val vm = ChatsViewModel(app)
        val toasts = mutableListOf<String>()
        CoroutineScope(Dispatchers.Unconfined).launch { vm.toasts.collect { toasts += it } }
        waitFor { !vm.state.value.loading }
        // The chat as the list shows it, but gone from the server.
        val gone = (vm.find("Ali Khan") as ChatItem.DirectChat).copy(id = 999_999)
        val total = vm.state.value.totalUnread

        vm.togglePin(gone)
        assertTrue(vm.state.value.pinned.any { it.key == gone.key })
        waitFor { toasts.isNotEmpty() }
        assertEquals("Not found.", toasts.removeAt(0))
        assertTrue(vm.state.value.pinned.isEmpty())
        assertFalse(vm.row(gone.key)!!.pinned)

        vm.markRead(gone)
        assertEquals(0, vm.row(gone.key)!!.unread)
        assertEquals(total - gone.unread, vm.state.value.totalUnread)
        waitFor { toasts.isNotEmpty() }
        assertEquals("Not found.", toasts[0])
        assertEquals(gone.unread, vm.row(gone.key)!!.unread)
        assertEquals(total, vm.state.value.totalUnread)
    }
}
