/*
 * Checks the chat list's pure rules with no server involved. Rows are built from JSON through
 * ChatItem.from and then passed to four things: the filter check, the mapping from a saved filter
 * to a starting one, row placement on a ChatsState, and the error-text chooser. Every helper row
 * sorts at 10:mm on the same day, so a larger minute means a newer row.
 */
package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.ChatItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat list's rules: which filter a row fits, where a changed row goes, and the error texts. */
@RunWith(RobolectricTestRunner::class)
class ChatsRulesTest {
    /**
     * Builds a direct-chat row whose id is also its conversation id and customer id. A non-null
     * label adds one customer group with that id, and resolved switches the conversation status
     * from open to resolved. The !! fails the test at once if ChatItem.from rejects the JSON.
     */
    private fun direct(id: Long, minute: Int, unread: Int = 0, pinned: Boolean = false, resolved: Boolean = false, label: Long? = null) =
        ChatItem.from(JSONObject("""{"kind":"direct","id":$id,"sort_at":"2024-05-01T10:${"%02d".format(minute)}:00Z","unread":$unread,
            "pinned":$pinned,"conversation":{"id":$id,"status":"${if (resolved) "resolved" else "open"}",
            "customer":{"id":$id,"name":"C$id","groups":[${label?.let { """{"id":$it,"name":"L"}""" } ?: ""}]}}}"""))!!

    /**
     * Group rows carry no conversation or customer block, and the resolved and label checks below
     * expect such rows not to fit.
     */
    private fun group(id: Long, minute: Int, unread: Int = 0) =
        ChatItem.from(JSONObject("""{"kind":"group","id":$id,"title":"G$id","sort_at":"2024-05-01T10:${"%02d".format(minute)}:00Z","unread":$unread}"""))!!

    /**
     * Order checks compare keys; from the expectations, a direct row with id 1 has key d1.
     */
    private fun keys(rows: List<ChatItem>) = rows.map { it.key }

    @Test fun aRowFitsTheFilterItsStateMatches() {
        val plain = direct(1, 1)
        assertTrue(chatsRowFits(plain, "all", null))
        assertFalse(chatsRowFits(plain, "unread", null))
        assertTrue(chatsRowFits(direct(1, 1, unread = 2), "unread", null))
        assertTrue(chatsRowFits(group(2, 1), "groups", null))
        assertFalse(chatsRowFits(plain, "groups", null))
        assertTrue(chatsRowFits(direct(1, 1, pinned = true), "pinned", null))
        assertFalse(chatsRowFits(plain, "pinned", null))
        assertTrue(chatsRowFits(direct(1, 1, resolved = true), "resolved", null))
        assertFalse(chatsRowFits(group(2, 1), "resolved", null))
        assertTrue(chatsRowFits(direct(1, 1, label = 7), "label", 7))
        assertFalse(chatsRowFits(direct(1, 1, label = 8), "label", 7))
        assertFalse(chatsRowFits(group(2, 1), "label", 7))
        // A saved "label" filter has no label id, so the list starts at all chats.
        assertEquals("all", chatsInitialFilter("label"))
        // Archived, like label, falls back to all; only resolved is kept as saved.
        assertEquals("all", chatsInitialFilter("archived"))
        assertEquals("resolved", chatsInitialFilter("resolved"))
    }

    @Test fun aChangedRowStaysPutFloatsOrMovesBetweenThePinnedAndTheRest() {
        // Minutes 30, 20 and 10 make the list newest first: a, b, c.
        val a = direct(1, 30); val b = direct(2, 20); val c = direct(3, 10)
        val s = ChatsState(loading = false, items = listOf(a, b, c))
        // A patch keeps the row's place; a new message floats it to the top.
        assertEquals(listOf("d1", "d2", "d3"), keys(chatsPlaceRow(s, chatsWithUnread(b, 4), false).items))
        // The patched copy replaces the old row at index 1 rather than being added again.
        assertEquals(4, chatsPlaceRow(s, chatsWithUnread(b, 4), false).items[1].unread)
        // Row 3 moved to minute 40, newer than every listed row, and the flag is true, so it goes
        // to the front: d3, d1, d2.
        assertEquals(listOf("d3", "d1", "d2"), keys(chatsPlaceRow(s, direct(3, 40), true).items))
        // Pinning moves it into the pinned list; unpinning puts it back in time order.
        val pinned = chatsPlaceRow(s, chatsWithPinned(b, true), false)
        // pinned and items are separate lists, and the pinned row leaves items.
        assertEquals(listOf("d2"), keys(pinned.pinned))
        assertEquals(listOf("d1", "d3"), keys(pinned.items))
        val back = chatsPlaceRow(pinned, chatsWithPinned(pinned.pinned[0], false), false)
        // With the flag false, the unpinned row at minute 20 is put back by time, between minute
        // 30 and minute 10, not at the top.
        assertEquals(listOf("d1", "d2", "d3"), keys(back.items))
        assertTrue(back.pinned.isEmpty())
        // A row not listed comes in only when it fits the filter and no search is shown.
        assertEquals(listOf("d4", "d1", "d2", "d3"), keys(chatsPlaceRow(s, direct(4, 50), true).items))
        // Row 4 at minute 50 has no unread count, so it does not fit the unread filter.
        val unreadOnly = s.copy(filter = "unread")
        // assertSame shows that a skipped row returns the very same state object, not an equal
        // copy.
        assertSame(unreadOnly, chatsPlaceRow(unreadOnly, direct(4, 50), true))
        assertEquals(listOf("d4", "d1", "d2", "d3"), keys(chatsPlaceRow(unreadOnly, direct(4, 50, unread = 1), true).items))
        val searching = s.copy(query = "ali")
        // A query keeps a new row out even when the row fits the filter.
        assertSame(searching, chatsPlaceRow(searching, direct(4, 50, unread = 1), true))
    }

    @Test fun errorTextIsTheServersMessageElseTheFallback() {
        // A server message such as this 403 text is shown as written.
        assertEquals("Only the owner can do this.", chatsErrorText(ApiException(403, "Only the owner can do this."), "Could not."))
        // A message of the form Request failed (500) gives the fallback, as do an empty message
        // and a non-API exception.
        assertEquals("Could not.", chatsErrorText(ApiException(500, "Request failed (500)"), "Could not."))
        assertEquals("Could not.", chatsErrorText(ApiException(500, ""), "Could not."))
        assertEquals("Could not.", chatsErrorText(IllegalStateException("boom"), "Could not."))
    }
}
