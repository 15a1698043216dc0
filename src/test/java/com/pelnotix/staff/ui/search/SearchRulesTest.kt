/*
 * Tests SearchViewModel's rules: signed in as staff, the tests call setQuery, submit, loadMore and
 * rememberQuery directly and read state. Paging failures are forced by swapping app.store.token
 * for an unknown one. The real token is restored in finally, so later calls keep the session.
 * searchDedupe is tested as a pure function.
 */
package com.pelnotix.staff.ui.search

import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.ChatRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.SearchHit
import com.pelnotix.staff.ui.running
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search view model's rules on the stand-in: query limits, stale replies, paging errors, recent searches. */
@RunWith(RobolectricTestRunner::class)
class SearchRulesTest : StandInTest() {
    /**
     * Sets and submits q, then waits until state names q as searched and loading is over.
     */
    private fun SearchViewModel.searchNow(q: String) {
        setQuery(q); submit()
        waitFor { state.value.searched == q && !state.value.loading }
    }

    @Test fun hitsAreDedupedByChatKindAndMessage() {
        fun hit(kind: String, chat: Long, msg: Long) = SearchHit(ChatRef(kind, chat, "c$chat", null), Message.from(JSONObject().put("id", msg)))
        val list = listOf(hit("direct", 1, 5), hit("group", 1, 5), hit("direct", 2, 5), hit("direct", 1, 6))
        // Only kind and message id form the key, and the first hit is kept. The group hit on
        // message 5 stays, direct chat 2's hit on message 5 is dropped as a repeat of list[0], and
        // message 6 stays.
        assertEquals(listOf(list[0], list[1], list[3]), searchDedupe(list))
    }

    @Test fun theQueryIsCappedAndBelowTwoCharactersClearsAndDropsALateReply() {
        signIn(STAFF, password(STAFF))
        val vm = SearchViewModel(app)
        // 150 characters are cut to 100.
        vm.setQuery("x".repeat(150))
        assertEquals(100, vm.state.value.query.length)
        vm.searchNow("order")
        assertEquals(1, vm.state.value.hits.size)
        // A one-character query clears the hits and resets searched to "".
        vm.setQuery("o")
        assertTrue(vm.state.value.hits.isEmpty())
        assertEquals("", vm.state.value.searched)

        // The query drops below two characters while a search is on its way: its reply is dropped.
        vm.setQuery("order"); vm.submit(); vm.setQuery("o")
        waitFor { vm.running() == 1 }
        // The reply to "order" comes back after the query has shrunk to "o", and it is discarded,
        // so nothing is shown.
        assertTrue(vm.state.value.hits.isEmpty())
        assertEquals("", vm.state.value.searched)
    }

    @Test fun aFailedPageStopsPagingAndKeepsTheHits() {
        signIn(STAFF, password(STAFF))
        // 31 hits leave a next cursor after the first page of 30.
        repeat(31) { server.customerMessage(1, "owl sighting $it") }
        val vm = SearchViewModel(app)
        vm.searchNow("owl")
        assertEquals(30, vm.state.value.hits.size)
        val token = app.store.token
        // An unknown token makes the next page request fail.
        app.store.token = "ended"
        try {
            vm.loadMore()
            waitFor { vm.running() == 1 }
        } finally {
            app.store.token = token
        }
        // A failed page clears the cursor, so paging stops. It also ends loadingMore and keeps the
        // 30 hits already shown.
        assertNull(vm.state.value.nextCursor)
        assertFalse(vm.state.value.loadingMore)
        assertEquals(30, vm.state.value.hits.size)
    }

    @Test fun aFailedNewSearchEndsTheOldSearchsPaging() {
        signIn(STAFF, password(STAFF))
        repeat(31) { server.customerMessage(1, "owl sighting $it") }
        val vm = SearchViewModel(app)
        vm.searchNow("owl")
        val token = app.store.token
        app.store.token = "ended"
        try {
            vm.loadMore()
            // A new search starts while the page request is pending, and both requests fail on the
            // bad token.
            vm.setQuery("owl sighting"); vm.submit()
            waitFor { vm.running() == 1 }
        } finally {
            app.store.token = token
        }
        // The failed new search also ends the old search's paging: nothing stays loading and no
        // cursor is left.
        assertFalse(vm.state.value.loadingMore)
        assertNull(vm.state.value.nextCursor)
    }

    @Test fun recentSearchesAreKeptPerUserAtMostEightWithoutCaseDuplicates() {
        signIn(STAFF, password(STAFF))
        val vm = SearchViewModel(app)
        (1..9).forEach { vm.rememberQuery("q$it") }
        // "Q5" matches q5 without regard to case: it replaces that entry and moves to the front. "
        // a " is not kept.
        vm.rememberQuery("Q5")
        vm.rememberQuery(" a ")
        val kept = listOf("Q5", "q9", "q8", "q7", "q6", "q4", "q3", "q2")
        assertEquals(kept, vm.state.value.recent)
        // A new view model reads the same list, so the list is stored. The owner, signed in
        // afterwards, has an empty list.
        assertEquals(kept, SearchViewModel(app).state.value.recent)
        signIn(OWNER, password(OWNER))
        assertEquals(emptyList<String>(), SearchViewModel(app).state.value.recent)
    }
}
