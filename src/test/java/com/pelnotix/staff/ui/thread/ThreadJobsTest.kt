/*
 * Runs each direct-chat job end to end: a ThreadViewModel is built for a chat found by customer
 * name, driven directly or through ThreadScreen, and the outcome is checked both in the model's
 * state and by reading the server back through the app's Api. The helpers are meant to be used in
 * order: sign in, find the chat with conv, build it with model, wait with loaded, then use server
 * to wait for a send to come back with a server id. Notices are caught by a collector that must be
 * started before the action that raises them. UI tests compose the screen with show and use the
 * compose rule to find nodes, click them and move the main clock.
 */
package com.pelnotix.staff.ui.thread

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.SavedStateHandle
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.Api
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.chats
import com.pelnotix.staff.data.conversationPins
import com.pelnotix.staff.data.stars
import com.pelnotix.staff.media.VoiceRecorder
import com.pelnotix.staff.ui.hasClickLabel
import com.pelnotix.staff.ui.main.ChatNav
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.Customer

/** The direct chat's jobs, each through the thread's view model or screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ThreadJobsTest : StandInTest() {
    /**
     * The rule launches no activity of its own. show supplies the content, and the rule only finds
     * nodes and drives the compose clock.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * app.api is read on every call. After the field swap in the offline test, this helper would
     * follow whichever Api is set at that moment.
     */
    private fun <T> api(block: suspend Api.() -> T): T = runBlocking { app.api.block() }

    /** The staff member's direct chat with the customer named [name]. */
    private fun conv(name: String): Long = api { chats("all", q = name) }.chats.first().id

    /**
     * A plain open passes msg 0L. The paging test passes a real message id instead, and the model
     * then opens around that message and highlights it.
     */
    private fun model(id: Long, msg: Long = 0L) = ThreadViewModel(app, SavedStateHandle(mapOf("id" to id, "msg" to msg)))

    /**
     * apply returns the same model, so a call can be chained, as in model(id).loaded().
     */
    private fun ThreadViewModel.loaded() = apply { waitFor { !state.value.loading } }

    /**
     * Local rows carry ids of zero or below, so a positive id means the server's echo has been
     * merged. The last match is returned because an earlier row could carry the same body.
     */
    private fun ThreadViewModel.server(body: String): Message {
        waitFor { state.value.messages.any { it.body == body && it.id > 0 } }
        return state.value.messages.last { it.body == body }
    }

    /**
     * The Unconfined dispatcher starts collecting inside launch itself, and each notice is
     * appended as soon as it is emitted. The scope is never cancelled. A notice emitted before
     * this call reaches the list only if the flow replays it, so every test calls this before it
     * acts.
     */
    private fun ThreadViewModel.noticesSeen(): List<String> =
        mutableListOf<String>().also { seen -> CoroutineScope(Dispatchers.Unconfined).launch { notices.collect { seen += it } } }

    /**
     * Passes as soon as the text is in the semantics tree, even if it is scrolled off screen.
     * waitForShown is the stricter wait.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until [text] is on screen, not only composed. */
    private fun waitForShown(text: String) = waitFor { runCatching { rule.onNodeWithText(text).assertIsDisplayed() }.isSuccess }

    /**
     * All sixteen navigation callbacks do nothing, so a tap that would leave the thread keeps the
     * test on this screen.
     */
    private fun nav() = ChatNav({}, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}, {})

    /**
     * The file is overwritten if it already exists. The returned File is then wrapped with
     * Uri.fromFile, as a picker's result would be.
     */
    private fun cacheFile(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    @Test fun d1OpeningAChatShowsItsHistoryWithTheUnreadDividerAndMarksItRead() {
        signIn(STAFF, password(STAFF))
        val ali = conv("Ali")
        // The incoming message gives the chat at least one unread message before it is opened.
        server.customerMessage(1, "Are you open on Sunday?")
        // The count is read from the server before opening, because the divider's wording is built
        // from it.
        val unread = api { thread(ali) }.conversation.unread
        assertTrue(unread >= 1)
        val vm = model(ali)
        show { ThreadScreen(vm, nav()) }
        waitForText("Are you open on Sunday?")
        rule.onNodeWithText("Great, thanks! Can I change the address?").assertExists()
        // The divider text follows the count: 1 reads "1 unread message", and 3 reads "3 unread
        // messages".
        rule.onNodeWithText(if (unread == 1) "1 unread message" else "$unread unread messages").assertExists()
        // Marking the chat read happens after the screen opens and is not synchronous, so the
        // server's count is polled until it reaches 0.
        waitFor { api { thread(ali) }.conversation.unread == 0 }
    }

    @Test fun d1OlderAndNewerPagesAndAJumpToAMessage() {
        // Sixty more customer messages are added, so Chen's history no longer fits in one page.
        repeat(60) { server.customerMessage(3, "Line $it") }
        signIn(OWNER, password(OWNER))
        val chen = conv("Chen")
        val vm = model(chen).loaded()
        // Only the newest page of 50 is loaded at first.
        assertEquals(50, vm.state.value.messages.size)
        vm.loadOlder()
        // A single call is enough here: the 13 older rows fit in one page, which clears hasMore.
        waitFor { !vm.state.value.hasMore && !vm.state.value.loadingOlder }
        val all = vm.state.value.messages
        // 63 is the 60 added lines plus the three messages the chat already held.
        assertEquals(63, all.size)
        // The window runs oldest first, so after the older page its first row is the chat's
        // opening message.
        assertEquals("Hello, I would like a wholesale price list.", all.first().body)

        // Opened at the first message: the page around it, on screen, then the newer pages up to the newest.
        val jumped = model(chen, msg = all.first().id)
        show { ThreadScreen(jumped, nav()) }
        waitFor { jumped.state.value.highlightId == all.first().id }
        waitForShown("Hello, I would like a wholesale price list.")
        jumped.loadNewer()
        waitFor { !jumped.state.value.hasMoreAfter && !jumped.state.value.loadingNewer }
        // After paging forward to the end, the ids must equal the full history in the same order.
        // This proves the jump page and the newer pages joined with no gaps or duplicates.
        assertEquals(all.map { it.id }, jumped.state.value.messages.map { it.id })
    }

    @Test fun d1SearchingInTheChatListsTheHitsAndShowsThePickedOne() {
        // A chat of its own, whose hit lies before the newest page.
        val eve = synchronized(server.state) { Customer(server.state.nid(), 1, 3).also { it.name = "Eve Stone"; server.state.customers[it.id] = it } }
        server.customerMessage(eve.id, "Is my order #2077 on its way?")
        // These 60 later lines push the searched message out of the newest page of 50.
        repeat(60) { server.customerMessage(eve.id, "Line $it") }
        signIn(STAFF, password(STAFF))
        val vm = model(conv("Eve")).loaded()
        show { ThreadScreen(vm, nav()) }
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Search in chat").performClick()
        // The query is in capitals while the message has "order", so a hit means the search
        // ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("ORDER")
        waitForText("1 message found")
        val hit = vm.state.value.searchResults.single()
        assertEquals("Is my order #2077 on its way?", hit.body)
        rule.onNodeWithText("Is my order #2077 on its way?").performClick()
        // Picking a hit must close the search and highlight that message.
        waitFor { !vm.state.value.searchOpen && vm.state.value.highlightId == hit.id }
        // The hit is outside the loaded window, so it can only be displayed once the jump has
        // loaded and scrolled to it.
        waitForShown("Is my order #2077 on its way?")
    }

    @Test fun d1ACustomerMessageArrivesLiveInTheOpenChat() {
        signIn(STAFF, password(STAFF))
        val vm = model(conv("Bea")).loaded()
        show { ThreadScreen(vm, nav()) }
        // Waits for the realtime connection first, so the server's push happens while the socket
        // is listening.
        waitFor { app.realtime.connected.value }
        server.customerMessage(2, "Is it shipped yet?")
        waitForText("Is it shipped yet?")
    }

    @Test fun d2SendingATextWithAReplyReachesTheServer() {
        signIn(STAFF, password(STAFF))
        val bea = conv("Bea")
        server.customerMessage(2, "Do you have it in red?")
        val vm = model(bea).loaded()
        show { ThreadScreen(vm, nav()) }
        // The message just added is the newest row, and it is the one the reply will quote.
        val quoted = vm.state.value.messages.last()
        // A long press opens the message menu, which holds Reply.
        rule.onNodeWithText("Do you have it in red?").performTouchInput { longClick() }
        rule.onNodeWithText("Reply").performClick()
        rule.onNodeWithContentDescription("Message").performTextInput("It ships on Monday")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor { api { thread(bea) }.messages.any { it.body == "It ships on Monday" } }
        val sent = api { thread(bea) }.messages.last()
        // The server's stored message must point back to the quoted id.
        assertEquals(quoted.id, sent.replyTo?.id)
        waitForText("It ships on Monday")
    }

    @Test fun d2AMessageSentOfflineIsQueuedUntilRetriedAndARefusalShowsTheServersText() {
        signIn(STAFF, password(STAFF))
        val ali = conv("Ali")
        val vm = model(ali).loaded()
        val notices = vm.noticesSeen()
        // The app's Api is swapped for one pointed at a closed port, then back.
        val field = app.javaClass.getDeclaredField("api").apply { isAccessible = true }
        val online = app.api
        // The Api reads the server address from this system property while it is being built. The
        // property points at port 1 only during construction, and the finally block restores it
        // for every later build.
        field.set(app, System.getProperty("pelnotix.server").let { url ->
            System.setProperty("pelnotix.server", "http://127.0.0.1:1")
            try { Api(app.store) {} } finally { System.setProperty("pelnotix.server", url) }
        })
        vm.sendText("Are you there?")
        // With the server unreachable, the send must end up as a queued row rather than a failed
        // one.
        waitFor { vm.state.value.messages.any { it.body == "Are you there?" && threadIsQueued(it) } }
        assertTrue(vm.state.value.offline)
        field.set(app, online)
        // The real Api is back, and flushing sends the queued row.
        vm.flushQueue()
        vm.server("Are you there?")
        assertFalse(vm.state.value.offline)
        // Exactly one copy on the server shows the queued message was sent once.
        assertEquals(1, api { thread(ali) }.messages.count { it.body == "Are you there?" })

        // Blocking the customer makes the server refuse the next reply.
        api { updateCustomer(1, blocked = true) }
        try {
            vm.sendText("Hello?")
            waitFor { vm.state.value.messages.any { it.body == "Hello?" && it.isFailed } }
            // The only notice is the server's own refusal text; the earlier offline send raised
            // none.
            assertEquals(listOf("You blocked this customer. Unblock them to reply."), notices)
        } finally {
            // Runs even if an assertion fails, so later calls in this run see the customer
            // unblocked.
            api { updateCustomer(1, blocked = false) }
        }
    }

    /** With the start's native graphics, as photos are read when the program runs. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun d3APhotoPickedInTheComposerGoesWithItsCaptionACameraShotAndADocumentToo() {
        signIn(STAFF, password(STAFF))
        val bea = conv("Bea")
        val vm = model(bea).loaded()
        val activity = show { ThreadScreen(vm, nav()) }
        // A real 64×48 JPEG is written with ImageIO, which needs the native graphics mode on this
        // test.
        val jpg = File(app.cacheDir, "pick.jpg").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        rule.onNodeWithContentDescription("Attach").performClick()
        rule.onNodeWithText("Gallery").performClick()
        rule.waitForIdle()
        // The gallery choice started an activity for result, and its reply is the picked file's
        // Uri.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))
        // The padded caption " The box " must arrive as "The box", so the caption is trimmed
        // before sending.
        rule.onNodeWithContentDescription("Add a caption").performTextInput(" The box ")
        rule.onNodeWithContentDescription("Send").performClick()
        val photo = vm.server("The box")
        assertEquals("image", photo.type)
        assertEquals("image/jpeg", photo.media?.mime)
        assertEquals("image", api { thread(bea) }.messages.last().type)

        // The camera writes its shot into the file the app handed it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // This works only because the camera permission was granted on the line before.
        rule.onNodeWithContentDescription("Take a photo").performClick()
        rule.waitForIdle()
        val shot = shadowOf(activity).nextStartedActivityForResult
        // The capture intent names the Uri the app wants the picture written to.
        val into = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The shot is written into that Uri through the content resolver, as a camera app would,
        // here as a 48×64 JPEG.
        app.contentResolver.openOutputStream(into)!!.use { ImageIO.write(BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // The result intent is empty because the photo is already in the file.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        rule.onNodeWithContentDescription("Add a caption").performTextInput("The shelf")
        rule.onNodeWithContentDescription("Send").performClick()
        assertEquals("image", vm.server("The shelf").type)

        val notices = vm.noticesSeen()
        // An .exe is refused by its type before any upload, and the refusal arrives as a notice.
        vm.sendFile(Uri.fromFile(cacheFile("tool.exe", byteArrayOf(1, 2, 3))), "")
        waitFor { notices.isNotEmpty() }
        assertEquals("This file type can't be sent here.", notices.single())

        // A PDF with a caption is sent as a file message.
        vm.sendFile(Uri.fromFile(cacheFile("invoice.pdf", "%PDF-1.4 invoice".toByteArray())), "Your invoice")
        val doc = vm.server("Your invoice")
        assertEquals("file", doc.type)
        // The server keeps the original file name.
        assertEquals("invoice.pdf", api { thread(bea) }.messages.last().media?.name)
    }

    @Test fun d4AVoiceNoteIsSentAndPlays() {
        signIn(STAFF, password(STAFF))
        val vm = model(conv("Bea")).loaded()
        // The second argument matches the media's durationMs below, 2500 ms.
        val rec = VoiceRecorder.Result(cacheFile("note.m4a", ByteArray(2048) { it.toByte() }), 2500)
        show { ThreadScreen(vm, nav()) }
        // The model is handed twenty values of 0.5f alongside the recording.
        vm.sendVoice(rec, List(20) { 0.5f })
        waitFor { vm.state.value.messages.any { it.type == "voice" && it.id > 0 } }
        val note = vm.state.value.messages.last()
        // An .m4a recording is stored with the audio/mp4 mime type.
        assertEquals("audio/mp4", note.media?.mime)
        assertEquals(2500L, note.media?.durationMs)
        // The bubble plays the kept local file, or the server's copy when a reload replaced the sending row first.
        for (src in listOf(rec.file.path, note.media!!.url)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(2500, 0))

        rule.onNodeWithContentDescription("Play voice message").performClick()
        // Waits until the player reports this message as the one playing.
        waitFor { app.voicePlayer.state.value.let { it.messageId == note.id && it.playing } }
        app.voicePlayer.cycleSpeed()
        // One cycle from the starting speed lands on 1.5.
        assertEquals(1.5f, app.voicePlayer.state.value.speed)
        // Seeking to the fraction 0.5 of 2500 ms gives position 1250.
        app.voicePlayer.seek(note.id, 0.5f, 2500)
        assertEquals(1250, app.voicePlayer.state.value.positionMs)
        rule.onNodeWithContentDescription("Pause voice message").performClick()
        waitFor { !app.voicePlayer.state.value.playing }

        // A tap on the mic instead of a hold records nothing and says how.
        val notices = vm.noticesSeen()
        // Needed before the mic button will record at all.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A press with an immediate release counts as a tap, which shows the hint below instead of
        // recording.
        rule.onNodeWithContentDescription("Hold to record a voice message").performTouchInput { down(center); up() }
        waitForText("Hold to record, release to send.")
        // A hold starts and stops the host's recorder; Robolectric's MediaRecorder writes no file, so nothing is kept.
        rule.onNodeWithContentDescription("Hold to record a voice message").performTouchInput { down(center) }
        // The wall-clock start of the hold, measured against the 600 ms in the wait below.
        val downAt = System.currentTimeMillis()
        // Each round moves the compose clock on by 50 ms. The wait ends once more than 600 ms of
        // real time have passed and the slide-to-cancel hint shows that recording has begun.
        waitFor { rule.mainClock.advanceTimeBy(50); System.currentTimeMillis() - downAt > 600 && rule.onAllNodes(hasText("‹  Slide to cancel")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Hold to record a voice message").performTouchInput { up() }
        // Only the newest notice is checked, because the earlier tap may have raised notices of
        // its own.
        waitFor { notices.lastOrNull() == "Hold on a little longer to record a voice message." }
    }

    @Test fun d5ReactingFromTheMessageMenuAndTappingMyReactionAgainClearsIt() {
        signIn(STAFF, password(STAFF))
        val ali = conv("Ali")
        // customerMessage returns the new message's id, which is used to find its reactions on the
        // server.
        val id = server.customerMessage(1, "Is there a discount?")
        show { ThreadScreen(model(ali).loaded(), nav()) }
        rule.onNodeWithText("Is there a discount?").performTouchInput { longClick() }
        // Only the 👍 that has a click action is tapped, which is the one in the menu's reaction
        // row.
        rule.onNode(hasClickAction() and hasText("👍")).performClick()
        // Reads the message's reactions from the server, keeping only those marked as mine.
        fun mine() = api { thread(ali) }.messages.first { it.id == id }.reactions.filter { it.mine }
        // The sheet is closed; the one 👍 left is the reaction under the bubble, once the server's answer shows.
        waitFor { mine().map { it.emoji } == listOf("👍") && rule.onAllNodes(hasClickAction() and hasText("👍")).fetchSemanticsNodes().size == 1 }
        // Tapping my own reaction under the bubble sends the same emoji again, which clears it.
        rule.onNode(hasClickAction() and hasText("👍")).performClick()
        waitFor { mine().isEmpty() }
    }

    @Test fun d6EditingAndDeletingMyOwnMessageFromItsMenu() {
        signIn(STAFF, password(STAFF))
        val bea = conv("Bea")
        val vm = model(bea).loaded()
        val old = vm.state.value.messages.first { it.isMine }
        // An old seeded message of mine offers no edit but still offers delete for everyone.
        assertFalse(vm.menuCaps(old).edit)
        assertTrue(vm.menuCaps(old).deleteEveryone)
        show { ThreadScreen(vm, nav()) }
        // The misspelling gives the edit below something to correct.
        vm.sendText("See you tomorow")
        val mine = vm.server("See you tomorow")
        rule.onNodeWithText("See you tomorow").performTouchInput { longClick() }
        rule.onNodeWithText("Edit").performClick()
        rule.onNodeWithContentDescription("Message").apply { performTextClearance(); performTextInput("See you tomorrow") }
        rule.onNodeWithContentDescription("Send").performClick()
        // The edit keeps the same message id, and the server records editedAt.
        waitFor { api { thread(bea) }.messages.any { it.id == mine.id && it.body == "See you tomorrow" && it.editedAt != null } }

        waitForText("See you tomorrow")
        rule.onNodeWithText("See you tomorrow").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete for everyone").performClick()
        waitFor { api { thread(bea) }.messages.first { it.id == mine.id }.deleted }
        // A message deleted for everyone stays in the thread as a tombstone with this text.
        waitForText("This message was deleted")

        // A customer's message can only be hidden on this phone.
        waitFor { app.realtime.connected.value }
        // A message from customer 2 arrives live in Bea's chat.
        val theirs = server.customerMessage(2, "Spam spam spam")
        waitForText("Spam spam spam")
        rule.onNodeWithText("Spam spam spam").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete for me").performClick()
        waitFor { rule.onAllNodes(hasText("Spam spam spam")).fetchSemanticsNodes().isEmpty() }
        // A freshly built model also lists the id as hidden, so hiding is stored on the device.
        assertTrue(theirs in model(bea).state.value.hiddenIds)
        // Hiding never reaches the server, so the message is not marked deleted there.
        assertFalse(api { thread(bea) }.messages.first { it.id == theirs }.deleted)
    }

    @Test fun d7PinningAndStarringAMessageFromItsMenu() {
        signIn(STAFF, password(STAFF))
        val bea = conv("Bea")
        server.customerMessage(2, "Can I pay on delivery?")
        val vm = model(bea).loaded()
        show { ThreadScreen(vm, nav()) }
        // The newest row is the customer message just added.
        val m = vm.state.value.messages.last()
        rule.onNodeWithText("Can I pay on delivery?").performTouchInput { longClick() }
        rule.onNodeWithText("Pin").performClick()
        // Once pinned, a bar labelled with the message's text appears.
        waitFor { rule.onAllNodes(hasContentDescription("Pinned message: Can I pay on delivery?")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(m.id), api { conversationPins(bea) }.map { it.messageId })
        // Tapping the pinned bar jumps to and highlights the message.
        rule.onNode(hasContentDescription("Pinned message: Can I pay on delivery?")).performClick()
        waitFor { vm.state.value.highlightId == m.id }

        rule.onNodeWithText("Can I pay on delivery?").performTouchInput { longClick() }
        rule.onNodeWithText("Star").performClick()
        // The server's list of starred direct messages holds exactly this one.
        waitFor { api { stars("direct") }.items.map { it.message.id } == listOf(m.id) }
        rule.onNodeWithText("Can I pay on delivery?").performTouchInput { longClick() }
        rule.onNodeWithText("Unpin").performClick()
        // Unpinning leaves the chat with no pins on the server.
        waitFor { api { conversationPins(bea) }.isEmpty() }
    }

    @Test fun d8ForwardingAMessageToAnotherChatFromItsMenu() {
        signIn(STAFF, password(STAFF))
        val vm = model(conv("Ali")).loaded()
        val notices = vm.noticesSeen()
        show { ThreadScreen(vm, nav()) }
        val m = vm.state.value.messages.first { it.body == "Yes, it left the warehouse this morning." }
        rule.onNodeWithText(m.body!!).performTouchInput { longClick() }
        rule.onNodeWithText("Forward").performClick()
        // The search field is the text input that is not the composer, which is labelled
        // "Message".
        rule.onNode(hasSetTextAction() and !hasContentDescription("Message")).performTextInput("Bea")
        // The sheet searches 350 ms after typing stops, on the compose clock, which no wait here moves on: typing also
        // cancels its first page (all chats) if that has not come yet. Bea is picked from the search's own page.
        rule.waitForIdle()
        // Moves the compose clock past the 350 ms pause, which fires the search.
        rule.mainClock.advanceTimeBy(350)
        // Waits until Ali Khan's entry is gone, which means the list now shows only the search's
        // results.
        waitFor { rule.onAllNodes(hasClickLabel("Forward to Ali Khan")).fetchSemanticsNodes().isEmpty() }
        waitForText("Bea Lopez")
        rule.onNodeWithText("Bea Lopez").performClick()
        // The sheet's Send is matched by its text and click action, unlike the composer's Send,
        // which is matched by its description.
        rule.onNode(hasClickAction() and hasText("Send")).performClick()
        waitFor { notices.isNotEmpty() }
        // A successful forward raises exactly this one notice.
        assertEquals(listOf("Forwarded"), notices)
        val fwd = api { thread(conv("Bea")) }.messages.last()
        assertEquals(m.body, fwd.body)
        // The copy in Bea's chat keeps the body and is flagged as forwarded.
        assertTrue(fwd.forwarded)
    }

    @Test fun d9TappingAFileDownloadsAndOpensIt() {
        signIn(STAFF, password(STAFF))
        // Not waited on with loaded; the screen's text is waited on instead.
        val vm = model(conv("Ali"))
        show { ThreadScreen(vm, nav()) }
        waitForText("Great, thanks! Can I change the address?")
        val bytes = "a,b\n1,2\n".toByteArray()
        vm.sendFile(Uri.fromFile(cacheFile("prices.csv", bytes)), "Prices")
        val sent = vm.server("Prices")
        rule.onNodeWithText("prices.csv").performClick()
        val activity = shadowOf(app)
        var opened: Intent? = null
        // Polls until the download finishes and a viewer activity is started.
        waitFor { opened = activity.nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // The cache path is files/c<conversation id>/<message id>-<name>. For conversation 5 and
        // message 42, that gives files/c5/42-prices.csv under the cache directory.
        val cached = File(File(File(app.cacheDir, "files"), "c${vm.conversationId}"), "${sent.id}-prices.csv")
        assertTrue(bytes.contentEquals(cached.readBytes()))
    }
}
