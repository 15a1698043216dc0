/*
 * Drives calls end to end against the stub server. The customerCalls helper starts a customer's
 * call through the server's stub route and returns its id. Pushes come from the shared push
 * helpers, and the screen comes from CallActivity built under Robolectric. Each check then reads
 * one of three things: the posted notifications (matched to a call by their full-screen intent),
 * the call's status from app.api.callInfo, or the shadows of the WebView, toast and started
 * service. Most tests finish by declining, ending or cancelling the calls they opened.
 */
package com.pelnotix.staff.call

import android.app.Notification
import android.view.ViewGroup
import android.webkit.WebView
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.callInfo
import com.pelnotix.staff.data.declineCall
import com.pelnotix.staff.data.setCallsEnabled
import com.pelnotix.staff.push.deliver
import com.pelnotix.staff.push.newToken
import com.pelnotix.staff.push.posted
import com.pelnotix.staff.push.pushed
import com.pelnotix.staff.push.title
import com.pelnotix.staff.push.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * Call jobs against the stand-in. Under Robolectric the WebView is the host's stand-in:
 * the call page's URL is loaded and the bridge answers, but no call media flows.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest : StandInTest() {

    /** The customer calls from the web (stand-in route); the call rings their staff member. */
    private fun customerCalls(customerId: Long, kind: String): Long {
        // The body is raw JSON with the kind ("voice" or "video") interpolated as given.
        val req = Request.Builder().url("${server.url}/stub/customers/$customerId/messages")
            .post("""{"call":"$kind"}""".toRequestBody("application/json".toMediaType())).build()
        // body!! throws on an empty response; only the "call" object of the answer is kept.
        val call = OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()).getJSONObject("call") }
        // Setup fails here, before any ring is looked for, if the server didn't leave the call
        // ringing.
        assertEquals("ringing", call.getString("status"))
        return call.getLong("id")
    }

    /**
     * Blocks the test thread on the API call, so it can be used inside waitFor conditions.
     */
    private fun status(id: Long) = runBlocking { app.api.callInfo(id) }.status
    /** The ringing notification of call [id], found by the call its full-screen intent opens. */
    private fun ringing(id: Long): Notification? = posted(app).singleOrNull {
        // A notification without the extra reads as 0, so it never matches a real id. singleOrNull
        // gives null both when no notification matches and when more than one does, so a doubled
        // ring also reads as "not ringing".
        it.channelId == CallNotifier.CH_CALLS && shadowOf(it.fullScreenIntent).savedIntent.getLongExtra(CallNotifier.EXTRA_CALL_ID, 0) == id
    }
    /**
     * Looks only at the first page of conversations; first throws if that customer's chat isn't on
     * it.
     */
    private fun conversationOf(customerId: Long) =
        runBlocking { app.api.conversations(1).first.first { it.customer.id == customerId } }.id

    @Test fun incomingCallPushRingsAndOpensTheCallScreen() {
        signIn(STAFF, password(STAFF))
        // The token is registered before the call starts, so the server has a device to push
        // call_incoming to.
        newToken(app, "tok-cl1")
        val id = customerCalls(1, "voice")
        // pushed waits until the server recorded the push for this token, and deliver hands it to
        // PushService.
        deliver(pushed(server, "tok-cl1", "call_incoming"))
        val ring = ringing(id)!!
        assertEquals(listOf("Ali Khan", Notification.CATEGORY_CALL), listOf(ring.title, ring.category))
        val open = shadowOf(ring.fullScreenIntent).savedIntent
        assertEquals(CallActivity::class.java.name, open.component?.className)
        // Declined through the API so the call doesn't stay ringing on the server.
        runBlocking { app.api.declineCall(id) }
    }

    @Test fun activeCallCheckRings() {
        signIn(STAFF, password(STAFF))
        val id = customerCalls(2, "video")
        // The check's last time outlives the test's App: an earlier test's app start must not count as a recent check.
        ReflectionHelpers.setStaticField(CallNotifier::class.java, "lastActiveCheckMs", 0L)
        // No push is delivered here; the ring has to come from the active-call check alone, which
        // runs asynchronously, hence the wait.
        CallNotifier.checkActive(app)
        waitFor("the ring") { ringing(id) != null }
        assertEquals("Bea Lopez", ringing(id)!!.title)
        runBlocking { app.api.declineCall(id) }
    }

    @Test fun declineFromTheNotificationAndEndElsewhereStopTheRing() {
        signIn(STAFF, password(STAFF))
        newToken(app, "tok-cl2")
        val id = customerCalls(1, "voice")
        deliver(pushed(server, "tok-cl2", "call_incoming"))
        // Same broadcast the notification's decline action sends; the wait is on the server's
        // status, and the ring must be gone once that holds.
        app.sendBroadcast(CallActionReceiver.declineIntent(app, id))
        waitFor("the decline") { status(id) == "declined" }
        assertEquals(null, ringing(id))

        // A second call, declined on another phone: its call_end push stops the ring here.
        val other = customerCalls(1, "voice")
        // Filtering by call_id keeps the first call's earlier call_incoming push from being
        // picked. Unlike pushed(), this doesn't wait, and last throws if the push isn't recorded
        // yet.
        deliver(server.pushes().last { it.first == "tok-cl2" && it.second["call_id"] == "$other" }.second)
        assertTrue(ringing(other) != null)
        runBlocking { app.api.declineCall(other) }
        // The call_end push for the second call is taken only after the API decline; the also
        // block checks it names that call before it is delivered.
        deliver(pushed(server, "tok-cl2", "call_end").also { assertEquals("$other", it["call_id"]) })
        assertEquals(null, ringing(other))
    }

    /** Opens the call screen. Its window isn't made visible, so the loading spinner (an endless
     *  animation that a paused looper can't idle past) is never composed. */
    private fun open(intent: android.content.Intent) =
        Robolectric.buildActivity(CallActivity::class.java, intent).create().start().postCreate(null).resume()

    /**
     * Null when the screen's first content child isn't a WebView.
     */
    private fun webOf(activity: CallActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as? WebView

    @Test fun answerOpensTheCallPageAndHangUpEndsTheCall() {
        signIn(STAFF, password(STAFF))
        val id = customerCalls(1, "voice")
        val screen = open(CallActivity.intentAnswer(app, id))
        val activity = screen.get()
        // The page loads asynchronously, so the test waits until the WebView shadow records any
        // loaded URL.
        waitFor("the call page") { webOf(activity)?.let { shadowOf(it).lastLoadedUrl } != null }
        // The page is the server's /call/{id} route with a ticket query, and answering already
        // marked the call answered.
        assertTrue(shadowOf(webOf(activity)).lastLoadedUrl.startsWith("${server.url}/call/$id?ticket="))
        assertEquals("answered", status(id))
        assertEquals("android", CallBridge(activity).platform())

        // The ongoing-call service and its notification, whose Hang up closes the screen.
        val started = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("Ongoing voice call · Ali Khan", ongoing.title)
        // Sends the notification action's PendingIntent directly, as a tap would.
        ongoing.actions.single { it.title == "Hang up" }.actionIntent.send()
        waitFor("the screen to close") { activity.isFinishing }
        // The screen is driven through pause, stop and destroy before the server's status is
        // checked for ended.
        screen.pause().stop().destroy()
        waitFor("the call to end") { status(id) == "ended" }
    }

    @Test fun callStartsFromAChatOrFromAMissedCall() {
        signIn(STAFF, password(STAFF))
        val conv = conversationOf(2)
        val screen = open(CallActivity.intentStart(app, conv, "video"))
        waitFor("the call page") { webOf(screen.get())?.let { shadowOf(it).lastLoadedUrl } != null }
        // The id is cut from the loaded URL: ".../call/42?ticket=abc" gives "42?ticket=abc" after
        // "/call/", then 42.
        val id = shadowOf(webOf(screen.get())).lastLoadedUrl.substringAfter("/call/").substringBefore('?').toLong()
        val call = runBlocking { app.api.callInfo(id) }
        // A call started from a chat is outgoing: the requested kind, still ringing, not incoming.
        assertEquals(listOf("video", "ringing", false), listOf(call.kind, call.status, call.isIncoming))
        screen.get().finish()
        screen.pause().stop().destroy()
        // Finishing and destroying the screen before anyone answers leaves the call cancelled on
        // the server.
        waitFor("the call to be cancelled") { status(id) == "cancelled" }

        // The keys the stand-in pushes when a customer's call goes unanswered.
        deliver(mapOf("type" to "call_missed", "call_id" to "$id", "kind" to "video", "conversation_id" to "$conv", "caller_name" to "Bea Lopez"))
        // single fails unless exactly one notification is on the missed-calls channel.
        val missed = posted(app).single { it.channelId == CallNotifier.CH_CALLS_MISSED }
        assertEquals("Missed video call", missed.title)
        // Call back reopens CallActivity with the conversation and kind, as intentStart needs for
        // a new call.
        val back = shadowOf(missed.actions.single { it.title == "Call back" }.actionIntent).savedIntent
        assertEquals(CallActivity::class.java.name, back.component?.className)
        assertEquals(conv, back.getLongExtra("conversation_id", 0))
        assertEquals("video", back.getStringExtra("kind"))
    }

    @Test fun callsTurnedOffShowTheServersMessage() {
        signIn(OWNER, password(OWNER))
        // The finally block turns calls back on even when an assertion fails.
        runBlocking { app.api.setCallsEnabled(false) }
        try {
            val screen = open(CallActivity.intentStart(app, conversationOf(3), "voice"))
            // The toast carries the server's message text, and the screen finishes instead of
            // opening a call.
            waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Calls are turned off." }
            assertTrue(screen.get().isFinishing)
        } finally {
            runBlocking { app.api.setCallsEnabled(true) }
        }
    }

    @Test fun repeatedAndExpiredCallPushesDoNotRing() {
        signIn(STAFF, password(STAFF))
        newToken(app, "tok-rules")
        val id = customerCalls(2, "voice")
        val push = pushed(server, "tok-rules", "call_incoming")
        deliver(push)
        assertTrue(ringing(id) != null)
        // The ring is cleared locally, so a second notification could only come from the repeated
        // delivery.
        CallNotifier.cancelIncoming(app, id)
        deliver(push)
        assertEquals("a second delivery of one call", null, ringing(id))
        runBlocking { app.api.declineCall(id) }

        // The call id is offset so it matches no call on the server, and its expires_at lies in
        // the past.
        deliver(mapOf("type" to "call_incoming", "call_id" to "${id + 1000}", "kind" to "voice",
            "expires_at" to "2020-01-01T00:00:00Z"))
        assertEquals("an expired call", null, ringing(id + 1000))
    }
}
