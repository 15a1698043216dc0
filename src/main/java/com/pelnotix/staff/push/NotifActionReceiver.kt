/*
 * Routes notification-action broadcasts by action to a one-to-one handler or a group handler,
 * which take their ids from intent extras. Each handler calls the api on an IO coroutine and then
 * updates the shade through Notifier. The pending result from goAsync is finished in a finally
 * block, so the broadcast is released whether the calls succeed or throw.
 */
package com.pelnotix.staff.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.pelnotix.staff.data.markGroupRead
import com.pelnotix.staff.data.sendGroupText
import com.pelnotix.staff.getApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Handles the notification shade actions:
 *   - REPLY / REPLY_GROUP         : sends the typed reply, marks the chat read and echoes the reply.
 *   - MARK_READ / MARK_READ_GROUP : marks the chat read and dismisses the notification.
 * These run with no app UI; a goAsync() keeps the receiver alive while we hit
 * the network, and we re-render/cancel the notification as feedback.
 */
class NotifActionReceiver : BroadcastReceiver() {

    /**
     * Any other action falls through the when and does nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Notifier.ACTION_REPLY, Notifier.ACTION_READ -> onConversation(context, intent)
            Notifier.ACTION_REPLY_GROUP, Notifier.ACTION_READ_GROUP -> onGroup(context, intent)
        }
    }

    /**
     * Yields an empty string when there are no RemoteInput results, no "reply_text" entry, or only
     * whitespace, e.g. "  " becomes "".
     */
    private fun replyText(intent: Intent): String =
        RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply_text")?.toString()?.trim().orEmpty()

    private fun onConversation(context: Context, intent: Intent) {
        val convId = intent.getLongExtra("conversation_id", 0L)
        // A missing extra reads as 0, so the handler returns before goAsync and nothing is
        // cancelled or sent.
        if (convId == 0L) return
        // A missing or non-positive message id becomes Long.MAX_VALUE, which markRead receives as
        // its upper bound; e.g. 0 gives Long.MAX_VALUE and 42 stays 42.
        val upTo = intent.getLongExtra("message_id", 0L).let { if (it > 0) it else Long.MAX_VALUE }
        val app = context.getApp()
        val appCtx = context.applicationContext
        when (intent.action) {
            Notifier.ACTION_READ -> {
                // The pending result is taken before launching, and only the finally block
                // finishes it.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try { app.api.markRead(convId, upTo) }
                    catch (e: Exception) { }
                    finally { Notifier.cancelConversation(appCtx, convId); pending.finish() }
                }
            }
            Notifier.ACTION_REPLY -> {
                val reply = replyText(intent)
                // An empty reply returns before goAsync, so no send and no echo happen.
                if (reply.isEmpty()) return
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // A failure while sending or echoing is reported as a "not sent" echo;
                        // a failed mark-read is ignored.
                        app.api.sendText(convId, UUID.randomUUID().toString(), reply, null)
                        // Mark-read runs only after sendText returns without throwing.
                        try { app.api.markRead(convId, upTo) } catch (e: Exception) { }
                        Notifier.echoReply(appCtx, app.store, convId, reply, false)
                    } catch (e: Exception) {
                        Notifier.echoReply(appCtx, app.store, convId, reply, true)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }

    private fun onGroup(context: Context, intent: Intent) {
        val groupId = intent.getLongExtra("group_id", 0L)
        // Unlike the conversation check, this rejects negative ids as well as zero.
        if (groupId <= 0L) return
        val msgId = intent.getLongExtra("message_id", 0L)
        val app = context.getApp()
        val appCtx = context.applicationContext
        when (intent.action) {
            Notifier.ACTION_READ_GROUP -> {
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    // Without a positive message id no read call is made, yet the group
                    // notification is still cancelled.
                    try { if (msgId > 0) app.api.markGroupRead(groupId, msgId) }
                    catch (e: Exception) { }
                    finally { Notifier.cancelGroup(appCtx, groupId); pending.finish() }
                }
            }
            Notifier.ACTION_REPLY_GROUP -> {
                val reply = replyText(intent)
                if (reply.isEmpty()) return
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        app.api.sendGroupText(groupId, UUID.randomUUID().toString(), reply, null, "")
                        // Mark-read runs only after a successful send and only for a positive
                        // message id.
                        try { if (msgId > 0) app.api.markGroupRead(groupId, msgId) } catch (e: Exception) { }
                        Notifier.echoGroupReply(appCtx, app.store, groupId, reply, false)
                    } catch (e: Exception) {
                        Notifier.echoGroupReply(appCtx, app.store, groupId, reply, true)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }
}
