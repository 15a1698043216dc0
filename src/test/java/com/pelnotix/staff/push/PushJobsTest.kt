/*
 * Exercises push handling through the shared push helpers. A test signs in, registers a token with
 * newToken, and makes the stub server send a message. It then hands the recorded push data, or a
 * hand-built map, to PushService through deliver and reads the active notifications. Other tests
 * cover the notification actions sent to NotifActionReceiver and the quiet-hour window with its
 * server form. Another pair covers moving locally muted chats to the server with
 * migrateLocalMutes, which keeps the local set whenever a step fails.
 */
package com.pelnotix.staff.push

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.pelnotix.staff.R
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.groupMessages
import com.pelnotix.staff.data.migrateLocalMutes
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Push jobs: token registration, the notifications a push shows, their actions, the mute move. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest : StandInTest() {

    /**
     * Only the first page of conversations is searched; first throws when that customer isn't on
     * it.
     */
    private fun conversationOf(customerId: Long) =
        runBlocking { app.api.conversations(1).first.first { it.customer.id == customerId } }

    @Test fun tokenIsRegisteredWithTheServer() {
        signIn(STAFF, password(STAFF))
        // The build has no Firebase setup: registration says so (the code's own path).
        assertEquals("This app build has no Firebase setup, so push cannot work.", runBlocking { Push.register(app) })
        // Storing the token and registering it happen together; newToken waits for
        // lastRegisteredAt, and pushTest confirms the server knows this device.
        newToken(app, "tok-n1")
        assertEquals("tok-n1", app.store.fcmToken)
        assertEquals(true, runBlocking { app.api.pushTest("tok-n1") }.thisDeviceRegistered)
    }

    @Test fun customerAndGroupMessagesShowAsConversations() {
        signIn(STAFF, password(STAFF))
        newToken(app, "tok-n2")
        server.customerMessage(1, "Is the blue one in stock?")
        deliver(pushed(server, "tok-n2", "message"))
        // The message notification is the only one with a messaging style, so single picks it out.
        val direct = posted(app).single { it.style != null }
        val line = direct.style!!.messages.last()
        assertEquals("Is the blue one in stock?", line.text.toString())
        assertEquals("Ali Khan", line.person?.name.toString())
        assertEquals(Notifier.messagesChannelId(app.store), direct.channelId)
        // The actions must be exactly these two, in this order.
        assertEquals(listOf(app.getString(R.string.notif_reply), app.getString(R.string.notif_mark_read)),
            direct.actions.map { it.title.toString() })

        // The keys the stand-in pushes for a group message.
        deliver(mapOf("type" to "group_message", "title" to "Launch crew", "body" to "Olivia Owner: Samples are here",
            "group_id" to "1", "message_id" to "900", "sender_name" to "Olivia Owner", "sender_key" to "k2", "mention" to "0"))
        // The direct chat's notification is still posted, so isGroupConversation tells the two
        // styled notifications apart.
        val group = posted(app).single { it.style?.isGroupConversation == true }.style!!
        assertEquals("Launch crew", group.conversationTitle.toString())
        assertEquals("Samples are here", group.messages.last().text.toString())
        assertEquals("Olivia Owner", group.messages.last().person?.name.toString())
    }

    @Test fun otherPushTypesPostOnTheirChannels() {
        deliver(mapOf("type" to "test", "title" to "Signed out"))
        // A push delivered while signed out posts nothing.
        assertTrue("nothing is shown while signed out", posted(app).isEmpty())
        signIn(STAFF, password(STAFF))
        val pushes = listOf(
            mapOf("type" to "group_added", "group_id" to "1", "title" to "Added to Launch crew"),
            mapOf("type" to "group_join_request", "group_id" to "1", "body" to "Bea wants to join."),
            mapOf("type" to "broadcast", "title" to "Holiday hours", "body" to "We close at 14:00.", "message_id" to "7"),
            mapOf("type" to "update", "version_name" to "3.5.0"),
            mapOf("type" to "report", "title" to "New report", "body" to "Reason: rude", "report_id" to "5"),
            mapOf("type" to "review", "review_id" to "3"),
            mapOf("type" to "subscription_approved", "title" to "Subscription", "body" to "Your payment was approved.", "request_id" to "4"),
            mapOf("type" to "staff_approved", "user_id" to "3"),
            mapOf("type" to "test", "title" to "Test notification", "body" to "Notifications work."),
            mapOf("type" to "something_new", "title" to "Hello"),
            mapOf("type" to "something_empty"),
        )
        pushes.forEach { deliver(it) }
        val messages = Notifier.messagesChannelId(app.store)
        // associate keys by title, so equality needs every posted notification to carry one of
        // these ten titles. The title-less something_empty push therefore adds none, and unknown
        // types fall back to the messages channel.
        assertEquals(mapOf(
            "Added to Launch crew" to messages, "Join request" to Notifier.CH_BROADCASTS,
            "Holiday hours" to Notifier.CH_BROADCASTS, "Update available" to Notifier.CH_UPDATES,
            "New report" to Notifier.CH_BROADCASTS, "New review" to Notifier.CH_BROADCASTS,
            "Subscription" to Notifier.CH_BROADCASTS, "You're in" to messages,
            "Test notification" to messages, "Hello" to messages,
        ), posted(app).associate { it.title to it.channelId })
        val update = posted(app).single { it.title == "Update available" }
        assertEquals("Version 3.5.0 is ready. Tap to update the app.", update.text)
        assertEquals("Update now", update.actions.single().title.toString())
        // Any delivery records lastPushAt.
        assertTrue(app.store.lastPushAt > 0)
        // Chats numbered near the update's and the broadcast's rows leave those standing, and once the chats and the
        // group go, the broadcast doesn't keep the chats' summary.
        for (conv in listOf(6900L, 2907L)) deliver(mapOf("type" to "message", "conversation_id" to "$conv",
            "customer_name" to "Ali Khan", "body" to "Hi", "message_id" to "$conv"))
        // The update and broadcast rows are still there after the two chats are posted.
        assertTrue(posted(app).map { it.title }.containsAll(listOf("Update available", "Holiday hours")))
        Notifier.cancelConversation(app, 6900)
        Notifier.cancelConversation(app, 2907)
        Notifier.cancelGroup(app, 1)
        // After the cancels, no notification is left carrying the group-summary flag.
        assertTrue(posted(app).none { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 })
    }

    @Test fun quietHoursPostQuietlyAndMutedChatsStaySilent() {
        signIn(STAFF, password(STAFF))
        newToken(app, "tok-quiet")
        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // The window runs from an hour before now to an hour after: at 10:00, now = 600, so from =
        // (600+1380)%1440 = 540 (09:00) and to = 660 (11:00).
        app.store.quietFrom = (now + 1380) % 1440
        app.store.quietTo = (now + 60) % 1440
        app.store.quietOn = true
        server.customerMessage(1, "Are you open late?")
        val d = pushed(server, "tok-quiet", "message")
        deliver(d)
        // The same chat push lands on the quiet channel instead of the messages channel.
        assertEquals(Notifier.CH_QUIET, posted(app).single { it.style != null }.channelId)

        Notifier.cancelAll(app)
        // The mute is stored only on the device, and redelivering the same push then posts
        // nothing.
        app.store.setConversationMuted(d.getValue("conversation_id").toLong(), true)
        deliver(d)
        assertTrue(posted(app).isEmpty())
    }

    @Test fun quietHourWindowsAndTheirServerForm() {
        val store = app.store
        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        fun quiet(from: Int, to: Int, on: Boolean = true): Boolean {
            // Adding 1440 before the modulo wraps negative minutes, so now-60 just after midnight
            // stays within the day.
            store.quietFrom = (from + 1440) % 1440; store.quietTo = (to + 1440) % 1440; store.quietOn = on
            return Notifier.inQuietHours(store)
        }
        assertEquals(listOf(true, false, false, false),
            listOf(quiet(now - 60, now + 60), quiet(now - 120, now - 60), quiet(now, now), quiet(now - 60, now + 60, on = false)))
        // The window goes to the server as clock times, wrapped into one day.
        store.quietFrom = -30; store.quietTo = 1500
        // Out-of-range minutes wrap into the day: -30 becomes 1410 (23:30) and 1500 becomes 60
        // (01:00).
        assertEquals("23:30" to "01:00", DevicePrefs.from(store).let { it.quietFrom to it.quietTo })
    }

    private fun action(action: String, idKey: String, id: Long, messageId: Long, reply: String? = null): Intent {
        // Built as a notification action fires it: the action string, the chat or group id under
        // idKey, and the message id.
        val i = Intent(app, NotifActionReceiver::class.java).setAction(action)
            .putExtra(idKey, id).putExtra("message_id", messageId)
        // For replies the text goes in as RemoteInput results under KEY_REPLY, the way an inline
        // reply arrives.
        if (reply != null) RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(Notifier.KEY_REPLY).build()), i,
            Bundle().apply { putCharSequence(Notifier.KEY_REPLY, reply) })
        return i
    }

    @Test fun notificationReplyAndMarkReadReachTheServer() {
        signIn(STAFF, password(STAFF))
        newToken(app, "tok-n3")
        server.customerMessage(1, "Can I pay on delivery?")
        val d = pushed(server, "tok-n3", "message")
        deliver(d)
        val conv = d.getValue("conversation_id").toLong()
        app.sendBroadcast(action(Notifier.ACTION_REPLY, "conversation_id", conv, d.getValue("message_id").toLong(), "Yes, cash is fine."))
        // The reply is sent asynchronously; the wait is for the sent text to appear as the last
        // line of the chat notification.
        waitFor("the reply echoed into the notification") {
            posted(app).singleOrNull { it.style != null }?.style?.messages?.last()?.text?.toString() == "Yes, cash is fine."
        }
        assertEquals("Yes, cash is fine.", runBlocking { app.api.thread(conv) }.messages.last().body)

        // customerMessage returns the new message's id, which the read action passes as
        // message_id.
        val next = server.customerMessage(1, "And by card?")
        assertEquals(1, conversationOf(1).unread)
        app.sendBroadcast(action(Notifier.ACTION_READ, "conversation_id", conv, next))
        // Marking read clears the unread count on the server and also removes the chat's
        // notification.
        waitFor("mark read") { conversationOf(1).unread == 0 }
        waitFor("the notification to go") { posted(app).none { it.style != null } }

        deliver(mapOf("type" to "group_message", "title" to "Launch crew", "body" to "Samples are here",
            "group_id" to "1", "sender_name" to "Olivia Owner"))
        // This group push has no message_id, so the test reads the group's newest message id from
        // the server for the reply action.
        val last = runBlocking { app.api.groupMessages(1, "") }.messages.last().id
        app.sendBroadcast(action(Notifier.ACTION_REPLY_GROUP, "group_id", 1, last, "Great, thanks!"))
        waitFor("the group reply") { runBlocking { app.api.groupMessages(1, "") }.messages.last().body == "Great, thanks!" }
        // The group reply is echoed into the group notification the same way as a chat reply.
        waitFor("the group echo") { posted(app).single { it.style != null }.style!!.messages.last().text.toString() == "Great, thanks!" }
    }

    @Test fun localMutesMoveToTheServerOnce() {
        signIn(STAFF, password(STAFF))
        val conv = conversationOf(2).id
        app.store.setConversationMuted(conv, true)
        runBlocking { migrateLocalMutes(app) }
        assertEquals(true, conversationOf(2).muted)
        // A successful move clears the local set and sets the done flag, so the move runs only
        // once.
        assertTrue(app.store.mutedConversations.isEmpty())
        assertTrue(app.store.muteMigrationDone)
    }

    @Test fun muteMoveStopsAtAMissingChatAndKeepsTheLocalSet() {
        signIn(STAFF, password(STAFF))
        // No conversation has this id, so the server rejects the mute and the move stops.
        app.store.setConversationMuted(999_999, true)
        runBlocking { migrateLocalMutes(app) }
        assertEquals(setOf(999_999L), app.store.mutedConversations)
        assertFalse(app.store.muteMigrationDone)
        // Any other failure (here a 401 that doesn't end the session) keeps the set for a later try too.
        val conv = conversationOf(2).id
        app.store.setConversationMuted(999_999, false)
        app.store.setConversationMuted(conv, true)
        app.store.token = "stale"
        // The stale token draws a 401 on the mute call, and the local set survives with only the
        // real chat in it.
        runBlocking { migrateLocalMutes(app) }
        assertEquals(setOf(conv), app.store.mutedConversations)
        assertFalse(app.store.muteMigrationDone)
    }
}
