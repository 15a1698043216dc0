package com.pelnotix.staff.call

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.pelnotix.staff.app
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.CallFormat
import com.pelnotix.staff.data.CallTicket
import com.pelnotix.staff.data.callInfo
import com.pelnotix.staff.data.callStartTicket
import com.pelnotix.staff.data.callTicket
import com.pelnotix.staff.data.endCall
import com.pelnotix.staff.data.pickupCall
import com.pelnotix.staff.ui.theme.PelnotixTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The call screen. It shows [CallLoadingScreen] while it answers the call (for [intentAnswer]) and
 * fetches a ticket, then loads the call page the ticket names into a WebView, with [CallBridge] as
 * the page's JavaScript interface.
 *
 * Once this phone is in the call (answered, started here, or the page reports a phase past
 * ringing) it holds the call audio ([CallAudio]) and the foreground service ([CallService]) with
 * the ongoing-call notification. Leaving the screen while in the call ends it on the server; the
 * notification's Hang up ([CallNotifier.requestHangup]) and the page's close() leave the screen.
 * A ringing screen closes by itself when [CallNotifier.endedCalls] names a call that is over.
 */
class CallActivity : ComponentActivity() {

    private var callId = 0L
    private var kind = "voice"
    private var peerName = ""
    private var webView: WebView? = null
    /** True from the moment the call page is loaded until the screen goes. */
    @Volatile private var live = false
    private var joined = false
    private var ended = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callId = intent.getLongExtra(CallNotifier.EXTRA_CALL_ID, 0L)
        kind = CallFormat.kindOf(intent.getStringExtra(EXTRA_KIND))
        val conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, 0L)
        val answer = intent.getBooleanExtra(EXTRA_ANSWER, false)
        val title = when {
            callId <= 0L -> "Calling…"
            answer -> "Answering…"
            else -> "Connecting…"
        }
        setContent {
            PelnotixTheme { CallLoadingScreen(title, "", if (callId > 0L) callId else conversationId) }
        }

        lifecycleScope.launch {
            try {
                val api = app.api
                val ticket = when {
                    callId <= 0L -> api.callStartTicket(conversationId, kind)
                    answer -> { api.pickupCall(callId); api.callTicket(callId) }
                    else -> api.callTicket(callId)
                }
                open(ticket, joinNow = callId <= 0L || answer)
            } catch (e: CancellationException) { throw e }
            catch (e: ApiException) { fail(e.message ?: "The call could not be opened.") }
            catch (e: Exception) { fail("Could not reach the server.") }
        }
        // Hang up from the ongoing-call notification.
        lifecycleScope.launch {
            CallNotifier.hangupRequests.collect { if (it == callId && callId > 0L) finish() }
        }
        // The call ended elsewhere (declined, cancelled, missed, hung up by the customer).
        lifecycleScope.launch {
            CallNotifier.endedCalls.collect { id ->
                if (id != callId || id <= 0L || ended) return@collect
                val over = runCatching { app.api.callInfo(id).isOver }.getOrDefault(true)
                if (over) { markOver(); finish() }
            }
        }
    }

    /** Answer pressed on the ringing notification while this call's page is open. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val id = intent.getLongExtra(CallNotifier.EXTRA_CALL_ID, 0L)
        if (!intent.getBooleanExtra(EXTRA_ANSWER, false) || id != callId || joined || !live) return
        lifecycleScope.launch {
            try {
                app.api.pickupCall(callId)
                join()
                webView?.reload()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { toast(e.message ?: "The call could not be answered.") }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun open(ticket: CallTicket, joinNow: Boolean) {
        val call = ticket.call
        if (call != null) {
            callId = call.id
            kind = call.kind
            peerName = call.peer.name
        }
        val perms = listOfNotNull(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA.takeIf { kind == "video" })
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (perms.isNotEmpty()) requestPermissions(perms.toTypedArray(), 1)

        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.webChromeClient = object : WebChromeClient() {
            // Microphone and camera for the call page.
            override fun onPermissionRequest(request: PermissionRequest) {
                request.grant(request.resources)
            }
        }
        web.addJavascriptInterface(CallBridge(this), BRIDGE_NAME)
        webView = web
        setContentView(web)
        live = true
        if (joinNow) join()
        web.loadUrl(ticket.url)
    }

    /** This phone is in the call: stop the ring, route the audio and hold the foreground service. */
    private fun join() {
        if (joined || ended) return
        joined = true
        CallNotifier.cancelIncoming(this, callId)
        CallAudio.enter(this, kind == "video")
        CallService.start(this, callId, kind, peerName)
    }

    /** The call is over: release audio and the service, and let the ringing layers know. */
    private fun markOver() {
        if (ended) return
        ended = true
        CallAudio.exit(this)
        CallService.stop(this)
        CallNotifier.markEnded(this, callId)
    }

    private fun fail(message: String) {
        toast(message)
        finish()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    override fun onDestroy() {
        live = false
        // Leaving a call this phone is in hangs it up; a screen that only rang leaves it ringing.
        if (joined && !ended) {
            val a = app
            val id = callId
            a.appScope.launch { runCatching { a.api.endCall(id) } }
            markOver()
        }
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    /* ---------------- CallBridge host ---------------- */

    /** The bridge answers only while this screen shows the ticket's call page. */
    fun bridgeAllowed(): Boolean = live && !isFinishing

    fun bridgeSetSpeaker(on: Boolean) = CallAudio.setSpeaker(this, on)

    fun bridgeSetProximity(on: Boolean) = CallAudio.setProximity(this, on)

    /** "ended" ends the call here; any phase past "ringing" means the page joined the call. */
    fun bridgeOnPhase(phase: String) {
        when (phase) {
            "ended" -> markOver()
            "ringing", "" -> Unit
            else -> join()
        }
    }

    fun bridgeClose() = finish()

    companion object {
        private const val EXTRA_ANSWER = "answer"
        private const val EXTRA_CONVERSATION_ID = "conversation_id"
        private const val EXTRA_KIND = "kind"
        /** The name the call page reaches [CallBridge] under (`window.PelnotixCall`). */
        private const val BRIDGE_NAME = "PelnotixCall"

        /** Opens the screen for an existing call (ringing or live). */
        fun intentView(ctx: Context, callId: Long): Intent =
            Intent(ctx, CallActivity::class.java).putExtra(CallNotifier.EXTRA_CALL_ID, callId)

        /** Answers the ringing call, then opens its page. */
        fun intentAnswer(ctx: Context, callId: Long): Intent =
            intentView(ctx, callId).putExtra(EXTRA_ANSWER, true)

        /** Starts a [kind] ("voice" or "video") call with the customer of the conversation. */
        fun intentStart(ctx: Context, conversationId: Long, kind: String): Intent =
            Intent(ctx, CallActivity::class.java)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId)
                .putExtra(EXTRA_KIND, kind)

        /** Starts a call from a chat. */
        fun startOutgoing(ctx: Context, conversationId: Long, kind: String) {
            val i = intentStart(ctx, conversationId, kind)
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }
    }
}
