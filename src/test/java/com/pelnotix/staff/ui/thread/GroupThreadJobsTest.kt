/*
 * Tests GroupThreadViewModel and GroupThreadScreen against the test server under Robolectric.
 * Messages are checked on the server through the groupMessages API. Another member's actions are
 * made as OtherUser calls to the group-chat endpoints. open() builds a model from a
 * SavedStateHandle holding the group id and waits until loading ends. Tests that watch live events
 * start the realtime connection and wait for it before opening the thread, so no reload lands in
 * the middle of the test.
 */
package com.pelnotix.staff.ui.thread

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.groupMessages
import com.pelnotix.staff.data.groupPins
import com.pelnotix.staff.data.sendGroupText
import com.pelnotix.staff.media.VoiceRecorder
import com.pelnotix.staff.ui.groupchat.NavLog
import com.pelnotix.staff.ui.groupchat.OtherUser
import com.pelnotix.staff.ui.groupchat.newGroup
import com.pelnotix.staff.ui.groupchat.record
import com.pelnotix.staff.ui.groupchat.until
import com.pelnotix.staff.ui.groupchat.waitForText
import com.pelnotix.staff.ui.hasClickLabel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reading and sending in a group and acting on its messages, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GroupThreadJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /** A group the owner made, where Sam is a plain member. */
    private fun ownersGroup(owner: OtherUser) = owner.call("POST", "/group-chats",
        JSONObject().put("name", "Owner's room").put("user_ids", JSONArray().put(3))).getJSONObject("group").getLong("id")

    /**
     * When loading ends the first page is in state, so tests can read it at once.
     */
    private fun open(gid: Long) =
        GroupThreadViewModel(app, SavedStateHandle(mapOf("id" to gid))).also { vm -> waitFor { !vm.state.value.loading } }

    /**
     * Fetches up to 100 messages from an empty cursor. That covers every group here, including the
     * one with 55 sent lines.
     */
    private fun onServer(gid: Long): List<Message> = runBlocking { app.api.groupMessages(gid, "", limit = 100) }.messages

    @Test fun memberReadsTheGroupAndSendsFromTheComposer() {
        signIn(STAFF, password(STAFF))
        val vm = GroupThreadViewModel(app, SavedStateHandle(mapOf("id" to 1L)))
        show { GroupThreadScreen(vm, NavLog().nav) }
        rule.waitForText("New samples ship next week.")
        rule.onNodeWithText("Launch crew").assertExists()
        // The header shows the member count as part of a longer line.
        rule.onNodeWithText("3 members", substring = true).assertExists()

        rule.onNodeWithContentDescription("Message").performTextInput("Hello team")
        rule.onNodeWithContentDescription("Send").performClick()
        // The text must reach the server credited to the signed-in sender's display name.
        rule.until { onServer(1).any { it.body == "Hello team" && it.sender?.name == "Sam Staff" } }
    }

    @Test fun aMentionPickedFromTheListGoesWithTheText() {
        signIn(STAFF, password(STAFF))
        val gid = app.newGroup("Mentions")
        val vm = open(gid)
        show { GroupThreadScreen(vm, NavLog().nav) }
        val field = rule.onNodeWithContentDescription("Message")
        field.performTextInput("Thanks @")
        // Typing @ opens the candidate list, which fills asynchronously, hence the wait.
        rule.until { vm.state.value.mentionCandidates.isNotEmpty() }
        // Everyone but the writer.
        assertEquals(setOf("Olivia Owner", "Ali Khan"), vm.state.value.mentionCandidates.map { it.name }.toSet())
        // Letters after @ filter the candidates down to a single match.
        field.performTextInput("oli")
        rule.until { vm.state.value.mentionCandidates.size == 1 }
        val olivia = vm.state.value.mentionCandidates.single()
        // Picking replaces the partial mention with the full name and a trailing space.
        rule.onNode(hasClickLabel("Mention Olivia Owner")).performClick()
        assertEquals("Thanks @Olivia Owner ", vm.draft)

        // Typing on goes after the picked name.
        field.performTextInput("see you")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.until { onServer(gid).any { it.body == "Thanks @Olivia Owner see you" } }
        // The message carries the picked member's key in its mentions, not only the name in its
        // body.
        assertEquals(listOf(olivia.key), onServer(gid).last().mentions)
    }

    @Test fun photosDocumentsAndVoiceGoUpAsGroupMedia() {
        signIn(STAFF, password(STAFF))
        val gid = app.newGroup("Media")
        val vm = open(gid)
        val png = File(app.cacheDir, "stand.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val pdf = File(app.cacheDir, "prices.pdf").apply { writeText("%PDF-1.4 price list") }
        // The duration asserted below is the one passed in the recorder result.
        val voice = File(app.cacheDir, "note.m4a").apply { writeBytes(ByteArray(2048)) }
        vm.sendImage(Uri.fromFile(png), "Our stand")
        // An empty caption; the upload keeps the file's own name as its media name.
        vm.sendFile(Uri.fromFile(pdf), "")
        vm.sendVoice(VoiceRecorder.Result(voice, 3_000), listOf(0.2f, 0.8f))

        // Text and system messages are left out, so only the three uploads are counted.
        waitFor { onServer(gid).count { it.type != "text" && !it.isSystem } == 3 }
        val byType = onServer(gid).associateBy { it.type }
        assertEquals("Our stand", byType.getValue("image").body)
        assertEquals("prices.pdf", byType.getValue("file").media!!.name)
        assertEquals(3_000L, byType.getValue("voice").media!!.durationMs)
    }

    @Test fun olderMessagesComeAPageAtATime() {
        signIn(STAFF, password(STAFF))
        val gid = app.newGroup("Chatty")
        runBlocking { repeat(55) { app.api.sendGroupText(gid, "line-$it", "Line $it", null, "") } }
        val vm = open(gid)
        // The 55 sent lines plus the group's system message exceed one page, so the first load
        // keeps 50 and flags more.
        assertEquals(50, vm.state.value.messages.size)
        assertTrue(vm.state.value.hasMore)

        vm.loadOlder()
        waitFor { !vm.state.value.hasMore }
        // After paging back, the model holds the same ids in the same order as the server.
        assertEquals(onServer(gid).map { it.id }, vm.state.value.messages.map { it.id })
    }

    @Test fun anotherMembersTypingMessageAndRemovalArriveLive() {
        signIn(STAFF, password(STAFF))
        val owner = OtherUser(OWNER)
        val gid = ownersGroup(owner)
        // Once its socket is up the app replays the earlier events (the group's "added", which reloads an open
        // thread, among them): the thread opens after that replay, so no reload of it lands amid the live events.
        val seq = synchronized(server.state) { server.state.events.lastOrNull()?.seq ?: 0L }
        app.realtime.start()
        // A sync cursor at or past the last sequence recorded before start means every earlier
        // event has been replayed.
        waitFor { app.realtime.connected.value && app.store.syncCursor >= seq }
        val vm = open(gid)

        owner.call("POST", "/group-chats/$gid/typing", JSONObject().put("state", "start"))
        // The owner's typing start shows up as the owner's display name in the model's typing
        // list.
        waitFor { vm.state.value.typing == listOf("Olivia Owner") }
        owner.call("POST", "/group-chats/$gid/messages", JSONObject().put("type", "text").put("body", "Meeting at 5"))
        waitFor { vm.state.value.messages.any { it.body == "Meeting at 5" } }
        // Her message ends her typing.
        assertEquals(emptyList<String>(), vm.state.value.typing)

        // Removing the viewer by its member key sets gone to removed in the model.
        owner.call("DELETE", "/group-chats/$gid/members/${vm.state.value.viewer!!.key}")
        waitFor { vm.state.value.gone == "removed" }
    }

    @Test fun ownMessageIsEditedReactedToPinnedShowsItsReadersAndIsDeleted() {
        signIn(STAFF, password(STAFF))
        val owner = OtherUser(OWNER)
        val gid = app.newGroup("Actions")
        // Sent misspelled, so the edit below makes a visible change.
        val id = runBlocking { app.api.sendGroupText(gid, "draft-1", "Frist draft", null, "") }.id
        // Connected first: the sheet's activity below would connect it, and the thread would reload then.
        app.realtime.start()
        waitFor { app.realtime.connected.value }
        val vm = open(gid)
        // held reads the model's copy of the message and served reads the server's copy of the
        // same id.
        fun held() = vm.state.value.messages.first { it.id == id }
        fun served() = onServer(gid).first { it.id == id }

        // startEdit turns the next sendText into an edit of that message, which the server marks
        // with editedAt.
        vm.startEdit(held())
        vm.sendText("First draft")
        waitFor { served().body == "First draft" && served().editedAt != null }
        vm.react(held(), "👍")
        waitFor { served().reactions.any { it.emoji == "👍" } }
        vm.setMessagePinned(held(), true)
        waitFor { runBlocking { app.api.groupPins(gid) }.any { it.messageId == id } }

        // The owner reads up to this message, so the receipts sheet counts one reader among the
        // two other members.
        owner.call("POST", "/group-chats/$gid/read", JSONObject().put("up_to_id", id))
        show { ThreadReceiptsSheet(gid, held()) {} }
        rule.waitForText("Read by 1 of 2")
        rule.onNodeWithText("Olivia Owner").assertExists()

        vm.deleteForEveryone(held())
        // Deleting for everyone must flag the message both on the server and in the model.
        waitFor { served().deleted && held().deleted }
    }

    @Test fun reportingAnotherMembersMessageTwiceSaysItIsAlreadyReported() {
        signIn(STAFF, password(STAFF))
        val owner = OtherUser(OWNER)
        val gid = app.newGroup("Reports")
        owner.call("POST", "/group-chats/$gid/messages", JSONObject().put("type", "text").put("body", "Buy cheap followers"))
        val vm = open(gid)
        val notices = vm.record(vm.notices)
        val m = vm.state.value.messages.first { it.body == "Buy cheap followers" }
        vm.reportMessage(m, "spam", null)
        waitFor { notices.size == 1 }
        // A second report of the same message gets an already-reported notice instead of the
        // thanks.
        vm.reportMessage(m, "spam", null)
        waitFor { notices.size == 2 }
        assertEquals(listOf("Thanks. The owner will review it.", "You already reported this message."), notices)
    }

    @Test fun theMessageMenuFollowsTheViewersPermissions() {
        signIn(STAFF, password(STAFF))
        val owner = OtherUser(OWNER)
        val mine = app.newGroup("Caps")
        runBlocking { app.api.sendGroupText(mine, "caps-1", "From Sam", null, "") }
        owner.call("POST", "/group-chats/$mine/messages", JSONObject().put("type", "text").put("body", "From Olivia"))
        // In a group the signed-in user made, the menu flags give that creator's rights.
        val admin = open(mine)
        fun caps(vm: GroupThreadViewModel, body: String) = vm.menuCaps(vm.state.value.messages.first { it.body == body })
        // On its own message the creator may edit, delete for everyone, pin and see read info, but
        // may not report.
        with(caps(admin, "From Sam")) { assertTrue(edit && deleteEveryone && pin && info); assertFalse(report) }
        // On another member's message the creator may still delete for everyone, pin and report,
        // but may not edit or see read info.
        with(caps(admin, "From Olivia")) { assertTrue(deleteEveryone && pin && report); assertFalse(edit || info) }
        // A system message allows no reply, reaction or delete-for-me.
        with(admin.menuCaps(admin.state.value.messages.first { it.isSystem })) { assertFalse(reply || react || deleteForMe) }

        val theirs = ownersGroup(owner)
        owner.call("POST", "/group-chats/$theirs/messages", JSONObject().put("type", "text").put("body", "From Olivia"))
        // As a plain member of the owner's group, the user may reply, react and report, but may
        // neither pin nor delete for everyone.
        with(caps(open(theirs), "From Olivia")) { assertTrue(reply && react && report); assertFalse(pin || deleteEveryone) }
    }
}
