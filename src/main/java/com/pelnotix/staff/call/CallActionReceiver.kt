/*
 * Turns notification button taps into call actions, keyed by the call id carried in the intent
 * extra. Hang-up is handed straight to CallNotifier. Decline first removes the incoming
 * notification, then does its network work on an IO coroutine while goAsync keeps the broadcast
 * open.
 */
package com.pelnotix.staff.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelnotix.staff.App
import com.pelnotix.staff.data.declineCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles notification actions for an in-progress / incoming call:
 *  - [ACTION_HANGUP]  → ask [CallNotifier] to hang up the call.
 *  - [ACTION_DECLINE] → end an unanswered ringing call from the notification.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0. Decline ignores that value, but hang-up still forwards it.
        val callId = intent.getLongExtra("call_id", 0L)
        when (intent.action) {
            ACTION_HANGUP -> CallNotifier.requestHangup(callId)
            ACTION_DECLINE -> if (callId > 0) decline(context, callId)
        }
    }

    private fun decline(context: Context, callId: Long) {
        CallNotifier.cancelIncoming(context, callId)
        val app = context.applicationContext as? App ?: return
        // The finally block calls finish even when the work fails, so the pending broadcast is
        // always released.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                if (app.store.isLoggedIn) {
                    app.api.declineCall(callId)
                }
                // This is skipped if declineCall throws, but still runs when no one is logged in.
                CallNotifier.markEnded(app, callId)
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_HANGUP = "com.pelnotix.staff.call.HANGUP"
        const val ACTION_DECLINE = "com.pelnotix.staff.call.DECLINE"

        /**
         * This must use the same "call_id" key that onReceive reads.
         */
        fun hangupIntent(ctx: Context, callId: Long) = Intent(ctx, CallActionReceiver::class.java)
            .setAction(ACTION_HANGUP)
            .putExtra("call_id", callId)

        fun declineIntent(ctx: Context, callId: Long) = Intent(ctx, CallActionReceiver::class.java)
            .setAction(ACTION_DECLINE)
            .putExtra("call_id", callId)
    }
}
