/*
 * Tests the rules beneath the direct chat. Most cases call the thread functions directly on
 * messages built by msg and compare the returned lists: merging echoes and pages, reactions, the
 * row list, ticks and the edit window, and quotes of deleted messages. The remaining cases need a
 * signed-in app: the hidden-id store, realtime events fed to onEvent, failing sends, failing file
 * downloads and document checks.
 */
package com.pelnotix.staff.ui.thread

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.SavedStateHandle
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.Reaction
import com.pelnotix.staff.data.ReplyRef
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.chats
import com.pelnotix.staff.media.FileUtil
import com.pelnotix.staff.media.VoiceRecorder
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the direct chat's jobs: merging pages and sends, reactions, rows, hiding, events and error paths. */
@RunWith(RobolectricTestRunner::class)
class ThreadRulesTest : StandInTest() {
    /**
     * mine switches the sender type from customer to staff. A non-null sender makes it a group
     * message with groupId 9 and a member of that name. Each body is "m" followed by the id, so
     * msg(8) has the body "m8".
     */
    private fun msg(
        id: Long, mine: Boolean = false, uid: String? = null, at: String = "2024-05-01T10:01:00Z",
        status: String = "sent", sender: String? = null, type: String = "text",
    ) = Message(
        id, 7, uid, if (mine) "staff" else "customer", null, "", type, "m$id", null, null, emptyList(), status, false, false, at,
        groupId = if (sender != null) 9 else 0,
        sender = sender?.let { MemberRef(it, false, "staff", it, null, 0, null, false, false, null, true, null, null, null, null, null, null, null, null) },
    )

    /**
     * Same collector as in the jobs test: it is subscribed at once on Unconfined and never
     * cancelled.
     */
    private fun ThreadViewModel.noticesSeen(): List<String> =
        mutableListOf<String>().also { seen -> CoroutineScope(Dispatchers.Unconfined).launch { notices.collect { seen += it } } }

    /**
     * Signs in, finds the chat by customer name, and returns the model once its first load is
     * done.
     */
    private fun signedInModel(customer: String): ThreadViewModel {
        signIn(STAFF, password(STAFF))
        val id = runBlocking { app.api.chats("all", q = customer) }.chats.first().id
        return ThreadViewModel(app, SavedStateHandle(mapOf("id" to id, "msg" to 0L))).apply { waitFor { !state.value.loading } }
    }

    @Test fun sendsPagesAndEchoesFoldIntoOneOrderedWindow() {
        // A local row, with a negative id and uid u1, that holds a path to its file.
        val temp = msg(-1, mine = true, uid = "u1").copy(localPath = "/cache/a.jpg", status = "sending")
        // The echo with id 9 and the same uid takes the temp's place, and the result is sorted by
        // id: 3, 5, 9.
        val merged = threadMerge(listOf(msg(5), temp, msg(3)), msg(9, mine = true, uid = "u1"))
        assertEquals(listOf(3L, 5L, 9L), merged.map { it.id })
        // The echo takes over the temp's local path.
        assertEquals("/cache/a.jpg", merged.last().localPath)
        // A second copy of a server row replaces it, keeping what the new copy doesn't say.
        val starred = threadMerge(listOf(msg(5).copy(starred = true)), msg(5).copy(body = "edited"))
        assertEquals(listOf("edited" to true), starred.map { it.body to it.starred })
        // Duplicates collapse to the first; a temp whose uid reached the server goes; other temps stay last.
        val norm = threadNormalize(listOf(msg(8), msg(-2, uid = "u2"), msg(4, uid = "u3"), msg(8).copy(body = "late"), msg(-3, uid = "u3")))
        // Given 8, -2 (u2), 4 (u3), 8 again and -3 (u3), the result is 4, 8, -2. The second 8 and
        // -3 are dropped, because u3 already belongs to row 4, and -2 stays last.
        assertEquals(listOf(4L, 8L, -2L), norm.map { it.id })
        assertEquals("m8", norm[1].body)
        // The newest page folds in; one starting past a gap replaces the window; temps are kept.
        val held = listOf(msg(1), msg(2), msg(-4, uid = "u4"))
        // The page 2, 3 overlaps the held 1, 2, so it is merged in and the temp stays last.
        assertEquals(listOf(1L, 2L, 3L, -4L), threadApplyLatest(held, listOf(msg(2), msg(3)), latestHasMore = true).map { it.id })
        // The page 10, 11 does not touch the held ids and more lies before it, so it replaces the
        // window.
        assertEquals(listOf(10L, 11L, -4L), threadApplyLatest(held, listOf(msg(10), msg(11)), latestHasMore = true).map { it.id })
        // With latestHasMore false and no gap, row 10 is appended after 1 and 2.
        assertEquals(listOf(1L, 2L, 10L, -4L), threadApplyLatest(held, listOf(msg(10)), latestHasMore = false).map { it.id })
    }

    @Test fun myReactionMovesClearsAndCountsInPlace() {
        val list = listOf(Reaction("👍", 2, mine = true), Reaction("❤️", 1, mine = false))
        // Moving my reaction from 👍 to ❤️ drops 👍 from 2 to 1, no longer mine, and raises ❤️ from
        // 1 to 2, now mine, with the order kept.
        assertEquals(listOf(Reaction("👍", 1, false), Reaction("❤️", 2, true)), threadReactionsAfter(list, "❤️"))
        assertEquals(listOf(Reaction("👍", 1, false), Reaction("❤️", 1, false)), threadReactionsAfter(list, null))
        assertEquals(list, threadReactionsAfter(list, "👍"))
        // On an empty list the first reaction is added with count 1, mine, and the third argument
        // in its list.
        assertEquals(listOf(Reaction("😂", 1, true, listOf("s3"))), threadReactionsAfter(emptyList(), "😂", "s3"))
    }

    @Test fun rowsMarkDaysTheUnreadDividerAndRunsOfOneSender() {
        val rows = threadRows(
            listOf(
                msg(1, mine = true, at = "2024-05-01T10:01:00Z"), msg(2, mine = true, at = "2024-05-01T10:02:00Z"),
                msg(3, at = "2024-05-01T10:03:00Z"), msg(4, at = "2024-05-03T10:01:00Z"), msg(5, at = "2024-05-03T10:02:00Z"),
            ),
            hidden = setOf(2), unreadDividerId = 4, unreadCount = 2,
        )
        // Message 2 is hidden, the divider with its count of 2 comes just before message 4, and
        // each of the two days gets one separator.
        assertEquals(listOf("Day", "Msg1", "Msg3", "Day", "Unread2", "Msg4", "Msg5"), rows.map {
            when (it) { is ThreadRow.Day -> "Day"; is ThreadRow.Unread -> "Unread${it.count}"; is ThreadRow.Msg -> "Msg${it.m.id}" }
        })
        val runs = rows.filterIsInstance<ThreadRow.Msg>().map { it.first to it.last }
        // Message 1 stands alone because 2 is hidden. Message 3 changes sender, and message 4
        // opens a new day, so 4 and 5 form the last run.
        assertEquals(listOf(true to true, true to true, true to false, false to true), runs)
        // In a group, another member's message starts a new run though neither is mine.
        val group = threadRows(listOf(msg(1, sender = "a"), msg(2, sender = "a"), msg(3, sender = "b")), emptySet(), null, 0)
        // Members a, a and b give one run of two, then a run of one.
        assertEquals(listOf(true to false, false to true, true to true), group.filterIsInstance<ThreadRow.Msg>().map { it.first to it.last })
        // A message with no time inside a day, or a pending one of an earlier day after the next day's, gives that day
        // no second separator: the list's keys stay unique.
        for (shown in listOf(listOf(msg(1), msg(2, at = ""), msg(3)), listOf(msg(1), msg(2, at = "2024-05-02T10:01:00Z"), msg(-1, mine = true, uid = "u1")))) {
            // The Day keys are collected so duplicates would show in the comparison.
            val days = threadRows(shown, emptySet(), null, 0).filterIsInstance<ThreadRow.Day>().map { it.key }
            assertEquals(days.distinct(), days)
        }
    }

    @Test fun ticksAndTheEditWindow() {
        assertEquals("failed", threadTickState(msg(-1, mine = true, status = "failed")))
        assertEquals("queued", threadTickState(msg(-1, mine = true, status = "queued")))
        assertEquals("sending", threadTickState(msg(-1, mine = true, status = "sending")))
        assertEquals("read", threadTickState(msg(5, mine = true, status = "read")))
        // A row with a server id reports "sent" even though its status says failed. Only local
        // rows report failed, queued or sending.
        assertEquals("sent", threadTickState(msg(5, mine = true, status = "failed")))
        val now = Instant.now()
        // Ten minutes old is within a 15-minute window, and twenty minutes old is not.
        assertTrue(threadWithinMinutes(msg(1, at = now.minusSeconds(10 * 60).toString()), 15))
        assertFalse(threadWithinMinutes(msg(1, at = now.minusSeconds(20 * 60).toString()), 15))
    }

    @Test fun hiddenMessagesKeepTheNewest400AndSkipJunk() {
        val store = ThreadHiddenStore(app, "c1")
        // The stored text is written raw. The store keeps 7 and 9 and skips the non-number and the
        // negative id.
        app.getSharedPreferences("aq_thread_hidden", 0).edit().putString("c1", "7,x,-2, 9").commit()
        assertEquals(setOf(7L, 9L), store.ids())
        (10L..410L).forEach { store.hide(it) }
        // Ids 7 and 9 plus 10 through 410 make 403. Keeping the newest 400 drops 7, 9 and 10.
        assertEquals(400, store.ids().size)
        assertFalse(7L in store.ids())
        assertTrue(410L in store.ids())
    }

    @Test fun realtimeEventsApplyToThisChatOnly() {
        val vm = signedInModel("Bea")
        val s0 = vm.state.value
        val last = s0.messages.last()
        // Wraps key and value pairs into an RtEvent, exactly as the realtime feed would deliver
        // it.
        fun event(type: String, vararg kv: Pair<String, Any?>) = vm.onEvent(RtEvent(type, JSONObject(kv.toMap())))
        // A message in the server's wire format, sent by a customer and dated now.
        fun wire(id: Long, conv: Long, body: String) = JSONObject().put("id", id).put("conversation_id", conv)
            .put("sender", JSONObject().put("type", "customer")).put("type", "text").put("body", body).put("created_at", Instant.now().toString())
        // The event belongs to another conversation, so the state must not change.
        event("message.created", "conversation_id" to 999_999L, "message" to wire(999_998, 999_999, "elsewhere"))
        // An update for an id the window does not hold is not added.
        event("message.updated", "conversation_id" to vm.conversationId, "message" to wire(999_997, vm.conversationId, "never held"))
        assertEquals(s0.messages, vm.state.value.messages)
        event("typing", "conversation_id" to vm.conversationId, "who" to "customer", "state" to "start")
        assertTrue(vm.state.value.customerTyping)
        // A new customer message is appended and ends the customer's typing state.
        event("message.created", "conversation_id" to vm.conversationId, "message" to wire(999_996, vm.conversationId, "hello"))
        assertEquals("hello", vm.state.value.messages.last().body)
        assertFalse(vm.state.value.customerTyping)
        event("message.deleted", "conversation_id" to vm.conversationId, "message_id" to last.id)
        // A deletion marks the row in place rather than removing it.
        assertTrue(vm.state.value.messages.first { it.id == last.id }.deleted)
    }

    @Test fun aQuoteOfADeletedMessageSaysSo() {
        val quoting = msg(6).copy(replyTo = ReplyRef(5, "text", "m5", "Ann", null, false))
        // Deleting message 5 updates the quote in message 6 as well.
        val after = threadQuotesDeleted(listOf(msg(5), quoting), 5)
        // The quote's text is emptied and its deleted flag is set.
        assertEquals(ReplyRef(5, "text", "", "Ann", null, true), after[1].replyTo)
        assertEquals("This message was deleted", threadMessagePreview(threadTombstone(msg(5), "staff")))
    }

    @Test fun failedSendsAreMarkedAndOnlyRefusalsShowTheServersText() {
        val vm = signedInModel("Bea")
        val notices = vm.noticesSeen()
        // A 200,000 ms voice note, which the server refuses as too long.
        val long = VoiceRecorder.Result(File(app.cacheDir, "long.m4a").apply { writeBytes(ByteArray(512)) }, 200_000)
        vm.sendVoice(long, emptyList())
        waitFor { vm.state.value.messages.any { it.type == "voice" && it.isFailed } }
        assertEquals(listOf("The voice message is too long."), notices)
        vm.retry(vm.state.value.messages.last())
        // A retry is refused again, which raises a second notice and leaves the row failed.
        waitFor { notices.size == 2 && vm.state.value.messages.last().isFailed }
        // Any other server error only marks the row.
        val gone = ThreadViewModel(app, SavedStateHandle(mapOf("id" to 999_999L, "msg" to 0L)))
        val quiet = gone.noticesSeen()
        gone.sendText("Anyone?")
        waitFor { gone.state.value.messages.singleOrNull()?.isFailed == true }
        assertEquals(emptyList<String>(), quiet)
    }

    @Test fun aFileThatCantBeDownloadedRefreshesItsMessageOrSaysWhy() {
        val vm = signedInModel("Ali")
        val notices = vm.noticesSeen()
        val m = vm.state.value.messages.last()
        val progress = SnapshotStateMap<Long, Float>()
        // Runs one download of m's file as "x.pdf" from the given URL.
        fun open(url: String) = runBlocking {
            openThreadFile(app, "t", m, "x.pdf", progress, app, vm, "application/pdf", mutableStateOf({ _: String -> }), url)
        }
        // A path the server does not serve is reported as an expired link.
        open("/media/999999/x.pdf")
        assertEquals("The download link expired. Tap the file again.", notices.last())
        // A closed port is reported as a connection problem.
        open("http://127.0.0.1:1/x.pdf")
        assertEquals("Could not download. Check your connection.", notices.last())
        // After either failure, no progress entry is left and no file is cached.
        assertTrue(progress.isEmpty())
        assertFalse(FileUtil.cachedFile(app, "t", m.id, "x.pdf").exists())
    }

    @Test fun aPickedDocumentIsCheckedForTypeAndSize() {
        val big = File(app.cacheDir, "big.zip").apply { writeBytes(ByteArray(3 * 1024 * 1024)) }
        // A 3 MB zip is refused by the 2 MB limit even though its type is allowed.
        val refused = FileUtil.prepareDocument(app, Uri.fromFile(big), listOf("zip"), 2L * 1024 * 1024)
        assertNull(refused.file)
        assertEquals("Files can be at most 2 MB.", refused.error)
        // With an empty type list and a 4 MB limit, the zip passes, and the copy keeps its length
        // and name.
        val ok = FileUtil.prepareDocument(app, Uri.fromFile(big), emptyList(), 4L * 1024 * 1024)
        assertEquals(big.length(), ok.file?.length())
        assertEquals("big.zip", ok.name)
    }
}
