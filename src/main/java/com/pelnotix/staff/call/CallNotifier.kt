package com.pelnotix.staff.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import com.pelnotix.staff.App
import com.pelnotix.staff.MainActivity
import com.pelnotix.staff.R
import com.pelnotix.staff.data.CallFormat
import com.pelnotix.staff.data.CallInfo
import com.pelnotix.staff.data.CallPushData
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.data.activeCall
import com.pelnotix.staff.data.callInfo
import com.pelnotix.staff.getApp
import com.pelnotix.staff.ui.theme.ThemeState
import com.pelnotix.staff.util.Fmt

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Call notifications: the ringing alert for an incoming call
 * ([NotificationCompat.CallStyle] on Android 12+, a plain notification with
 * Answer / Decline actions otherwise), the missed-call follow-up and the
 * ongoing-call notification.
 *
 * The ringing notification times out at the call's expiry so a missed call
 * silences itself. A tap opens [CallActivity].
 *
 * Owns three channels:
 *   * [CH_CALLS]          — incoming calls, high importance, sound + vibrate.
 *   * [CH_CALLS_MISSED]   — "you missed a call" follow-up.
 *   * [CH_CALL_ONGOING]   — silent "on a call" notification.
 */
object CallNotifier {

    const val CH_CALLS = "calls_v1"
    const val CH_CALLS_MISSED = "calls_missed"
    const val CH_CALL_ONGOING = "calls_ongoing"

    /** Stable notification ids — one per call so they never collide. */
    const val INCOMING_ID_BASE = 4_200_000
    const val MISSED_ID_BASE = 4_300_000
    /** Single ongoing-call slot — only one call is live at a time. */
    const val ONGOING_ID = 4_400_001

    /** Extra that carries the call id between our receivers/activities. */
    const val EXTRA_CALL_ID = "call_id"

    /** Ring length used when the payload carries no expiry. */
    private const val DEFAULT_RING_MS = 50_000L

    /**
     * Call ids whose ringing ended (answered, declined, cancelled or expired),
     * so any in-flight ringing screen knows to stop.
     */
    private val _endedCalls = MutableSharedFlow<Long>(extraBufferCapacity = 16)
    /**
     * There is no replay, so ids emitted while nothing collects are lost. tryEmit also drops an id
     * when 16 are already buffered for a slow collector.
     */
    val endedCalls: SharedFlow<Long> = _endedCalls

    /** Calls the user explicitly hung up from the ongoing-call notification. */
    private val _hangups = MutableSharedFlow<Long>(extraBufferCapacity = 4)
    /**
     * The same rules apply here, with a buffer of 4.
     */
    val hangupRequests: SharedFlow<Long> = _hangups

    /**
     * Call ids we are currently ringing for. The incoming-call watchdog stops
     * once its id leaves this set (answered, declined, or ended).
     */
    private val ringing = HashSet<Long>()

    /** Accent the status-bar glyph so it isn't a flat white block. */
    private fun accent(): Int = try {
        ThemeState.accentColors.teal.toArgb()
    } catch (_: Throwable) {
        // Used when the theme colours can't be read, so the small icon is still tinted.
        0xFF4F46E5.toInt()
    }

    /* ---------------- Channels ---------------- */

    fun ensureChannels(ctx: Context) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // Each channel is created only if absent. The platform keeps an existing channel's
            // sound, vibration and importance, so edits below reach only devices that don't have
            // this channel id yet.
            if (nm.getNotificationChannel(CH_CALLS) == null) {
                val ch = NotificationChannel(
                    CH_CALLS,
                    "Incoming calls",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Voice and video calls from customers. " +
                        "Rings until you answer or decline."
                    // Ring-like sound + waveform. Falls back to a system
                    // ringtone if our bundled raw isn't available.
                    val sound = ringUri(ctx)
                    val aa = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    setSound(sound, aa)
                    enableVibration(true)
                    // The pattern alternates off and on: start at once, then buzz 800 ms, pause
                    // 600 ms, buzz 800 ms, pause 600 ms.
                    vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setShowBadge(false)
                }
                nm.createNotificationChannel(ch)
            }
            if (nm.getNotificationChannel(CH_CALLS_MISSED) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CH_CALLS_MISSED,
                        "Missed calls",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ).apply { description = "Calls you did not answer." },
                )
            }
            if (nm.getNotificationChannel(CH_CALL_ONGOING) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CH_CALL_ONGOING,
                        "Ongoing call",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply {
                        description = "Shown while you are in a call."
                        setSound(null, null)
                        enableVibration(false)
                        setShowBadge(false)
                    },
                )
            }
        } catch (_: Throwable) {}
    }

    /** Bundled ring tone if present, else the system default ringtone. */
    private fun ringUri(ctx: Context): Uri {
        val res = try {
            // getIdentifier returns 0 when the raw resource is absent.
            ctx.resources.getIdentifier("ring_call", "raw", ctx.packageName)
        } catch (_: Throwable) { 0 }
        return if (res != 0) {
            Uri.parse("android.resource://${ctx.packageName}/raw/ring_call")
        } else {
            // If no default ringtone is set, this falls back to the bundled chime.
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: Uri.parse("android.resource://${ctx.packageName}/raw/tone_chime")
        }
    }

    /* ---------------- Dedupe (persistent) ---------------- */

    private const val MAX_HANDLED = 50
    // Recently handled call ids, loaded lazily from the store and capped at
    // MAX_HANDLED entries.
    private val handled = ArrayList<Long>()
    private var handledLoaded = false

    private fun loadHandled(store: Store) {
        if (handledLoaded) return
        // Set before loading, so a failed parse is not retried and the list simply starts empty.
        handledLoaded = true
        runCatching { handled.clear(); handled.addAll(CallFormat.parseIds(store.callHandledIds)) }
    }

    /** Mark [callId] handled. Returns true if it wasn't handled before. */
    private fun markHandled(store: Store, callId: Long): Boolean = synchronized(handled) {
        // Runs under the lock, so the first lazy load and the membership test can't race a second
        // delivery of the same call.
        loadHandled(store)
        // This returns from markHandled itself, because synchronized is inline. A duplicate
        // therefore never reaches the persist step.
        if (callId in handled) return false
        handled += callId
        // Evicts the oldest ids first. A call older than the last 50 handled ones could ring again
        // if it were delivered again.
        while (handled.size > MAX_HANDLED) handled.removeAt(0)
        val snapshot = ArrayList(handled)
        // Persist under the lock, so stored lists are written in the order they were built.
        runCatching { store.callHandledIds = CallFormat.joinIds(snapshot, MAX_HANDLED) }
        true
    }

    fun isHandled(store: Store, callId: Long): Boolean = synchronized(handled) {
        loadHandled(store)
        callId in handled
    }

    /** Notification id for a given call (one ringing notif per call). */
    private fun incomingId(callId: Long): Int = INCOMING_ID_BASE + (callId % 100_000).toInt()

    /** Notification id for a missed-call notif derived from the conv id. */
    private fun missedId(conversationId: Long): Int = MISSED_ID_BASE + (conversationId % 100_000).toInt()

    /**
     * PendingIntent request code, unique per (call, action): [slot] picks the
     * action; [callId] keeps concurrent calls from clashing.
     */
    private fun rc(callId: Long, slot: Int): Int =
        40_000_000 + (callId % 100_000).toInt() * 8 + slot

    /* ---------------- Incoming call (CallStyle path) ---------------- */

    /**
     * Rings for the incoming call described by [d], the call data map. When
     * the app is in the foreground it also opens [CallActivity]. Duplicate
     * deliveries are dropped via [markHandled].
     */
    fun showIncoming(ctx: Context, store: Store, d: Map<String, String>) {
        // Parse the payload and resolve the ring deadline once, at receipt.
        val p = CallPushData.from(d)
        if (p.callId <= 0L) return
        val now = System.currentTimeMillis()
        // Normalise against the send time so a skewed device clock can't
        // shrink the ring window.
        val deadlineMs = CallFormat.localDeadlineMs(
            p.expiresAtMs,
            Fmt.parseIso(d["sent_at"]?.trim()),
            now,
        )
        // From here on, the expiry is the locally normalised deadline, so the drop check, the
        // notification timeout and the watchdog all use the device clock. An expiry of 0 means
        // "none", and the expired-call check below skips it.
        val pResolved = p.copy(expiresAtMs = deadlineMs)
        // Already-expired deliveries are dropped before any ring/dedupe work.
        if (pResolved.expiresAtMs > 0L && pResolved.expiresAtMs <= now) return
        // Drop duplicate deliveries of the same call.
        if (!markHandled(store, pResolved.callId)) return

        val app = ctx.applicationContext as? App
        ensureChannels(ctx)
        val notified = postIncoming(ctx, pResolved, now)
        // Added even when nothing was posted. Without this id, the watchdog would stop at its
        // first check.
        synchronized(ringing) { ringing += pResolved.callId }

        // In the foreground, also surface the call screen.
        if (app?.isForeground == true) {
            try {
                // FLAG_ACTIVITY_NEW_TASK is required because ctx may be a non-Activity context.
                ctx.startActivity(CallActivity.intentView(ctx, pResolved.callId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Throwable) {}
        }

        // Only a posted ring is watched; the watchdog dismisses it once the
        // server no longer reports the call as ringing.
        if (notified && app != null) {
            watchIncoming(app, pResolved.callId, pResolved.expiresAtMs)
        }
    }

    /** Post the ringing notification (CallStyle on S+, fallback otherwise). */
    private fun postIncoming(
        ctx: Context,
        p: CallPushData,
        now: Long,
    ): Boolean {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return false

        val openPi = PendingIntent.getActivity(
            ctx, rc(p.callId, 0),
            CallActivity.intentView(ctx, p.callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val answerPi = PendingIntent.getActivity(
            ctx, rc(p.callId, 1),
            CallActivity.intentAnswer(ctx, p.callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val declinePi = PendingIntent.getBroadcast(
            ctx, rc(p.callId, 2),
            CallActionReceiver.declineIntent(ctx, p.callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Ring no longer than the call is live. Clamp to at least 1s; fall
        // back to DEFAULT_RING_MS if the payload omitted the expiry.
        val timeoutMs = if (p.expiresAtMs > 0L) {
            (p.expiresAtMs - now).coerceAtLeast(1_000L)
        } else {
            DEFAULT_RING_MS
        }

        val title = CallFormat.incomingTitle(p.kind)

        val n: Notification? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val caller = Person.Builder()
                    .setName(p.callerName)
                    .setImportant(true)
                    .build()

                val builder = NotificationCompat.Builder(ctx, CH_CALLS)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(accent())
                    .setContentTitle(title)
                    .setContentText(p.callerName)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(false)
                    .setTimeoutAfter(timeoutMs)
                    .setContentIntent(openPi)
                    .setFullScreenIntent(openPi, true)
                    .setStyle(
                        NotificationCompat.CallStyle.forIncomingCall(
                            caller, declinePi, answerPi,
                        ),
                    )
                val b = builder.build()
                // Keep the sound looping until the user acts or it times out.
                b.flags = b.flags or Notification.FLAG_INSISTENT
                b
            } catch (_: Throwable) {
                null
            }
        } else null

        if (n != null) {
            // A failed notify drops through to the fallback builder instead of giving up.
            try { nm.notify(incomingId(p.callId), n); return true } catch (_: Throwable) {}
        }

        // Fallback rendering (below Android 12, or if CallStyle failed). Plain
        // notification with explicit Answer/Decline action buttons + a loud
        // heads-up so it still pops.
        return try {
            val fallback = NotificationCompat.Builder(ctx, CH_CALLS)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(accent())
                .setContentTitle(title)
                .setContentText(p.callerName)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setTimeoutAfter(timeoutMs)
                .setContentIntent(openPi)
                .setFullScreenIntent(openPi, true)
                .addAction(0, "Decline", declinePi)
                .addAction(0, "Answer", answerPi)
                .build().also {
                    it.flags = it.flags or Notification.FLAG_INSISTENT
                }
            nm.notify(incomingId(p.callId), fallback)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Dismiss the ringing notification if the call stops ringing before anyone
     * answers. Cheap [callInfo] poll every few seconds until shortly after the
     * ring deadline.
     */
    private fun watchIncoming(app: App, callId: Long, expiresAtMs: Long) {
        // Grace of 5 s past the deadline. For example, an expiry 30 s away gives about 35 s of
        // polling, roughly 11 polls at 3 s.
        val endAt = (if (expiresAtMs > 0) expiresAtMs else System.currentTimeMillis() + DEFAULT_RING_MS) + 5_000L
        app.appScope.launch {
            try {
                while (true) {
                    // Past the deadline: cancel the ring and end.
                    if (System.currentTimeMillis() >= endAt) {
                        cancelIncoming(app, callId)
                        _endedCalls.tryEmit(callId)
                        break
                    }
                    delay(3_000L)
                    // Stopped via answer/decline — end the watchdog.
                    if (!synchronized(ringing) { callId in ringing }) break
                    // Not logged in — there is nothing to watch for.
                    if (!app.store.isLoggedIn) break
                    // A failed request or a null info counts as still ringing. Network trouble
                    // therefore leaves the ring up until endAt.
                    val dismissed = runCatching {
                        val info = app.api.callInfo(callId)
                        info != null && !info.isRinging
                    }.getOrDefault(false)
                    if (dismissed) {
                        cancelIncoming(app, callId)
                        _endedCalls.tryEmit(callId)
                        break
                    }
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Immediate teardown from a call-end message carrying `call_id`: drop the
     * ringing notification and end the in-app ringing screen.
     */
    fun onCallEnd(ctx: Context, d: Map<String, String>) {
        // A missing or non-numeric call_id is ignored.
        val callId = d["call_id"]?.trim()?.toLongOrNull() ?: return
        if (callId <= 0L) return
        cancelIncoming(ctx, callId)
        _endedCalls.tryEmit(callId)
    }

    /** Stop the watchdog and remove the ringing banner for [callId]. */
    fun cancelIncoming(ctx: Context, callId: Long) {
        // Removed before touching the notification manager, so the watchdog stops even if the
        // cancel itself fails.
        synchronized(ringing) { ringing -= callId }
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.cancel(incomingId(callId))
        } catch (_: Throwable) {}
    }

    /** Single idempotent teardown entry for the UI layers. */
    fun markEnded(ctx: Context, callId: Long) {
        if (callId <= 0L) return
        cancelIncoming(ctx, callId)
        _endedCalls.tryEmit(callId)
    }

    /** Ask the app to hang up [callId]; the live call screen is the one that does. */
    fun requestHangup(callId: Long) {
        _hangups.tryEmit(callId)
    }

    /* ---------------- Missed call ---------------- */

    /** Show a notification when the call dies unanswered. */
    fun showMissed(ctx: Context, store: Store, d: Map<String, String>) {
        val p = CallPushData.from(d)
        // Tear down any lingering incoming ring notif first.
        if (p.callId > 0) {
            // Cleanup only runs for a real call id. The missed notification is posted either way.
            cancelIncoming(ctx, p.callId)
            _endedCalls.tryEmit(p.callId)
        }
        ensureChannels(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return

        // Tap → open MainActivity, with the conversation id when known.
        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (p.conversationId > 0) putExtra("conversation_id", p.conversationId)
        }
        // Slot 3 is keyed on the conversation id, or on the call id when the conversation is
        // unknown. It matches the key used for the notification id.
        val openPi = PendingIntent.getActivity(
            ctx, rc(p.conversationId.takeIf { it > 0 } ?: p.callId, 3), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = NotificationCompat.Builder(ctx, CH_CALLS_MISSED)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(accent())
            .setContentTitle(CallFormat.missedTitle(p.kind))
            .setContentText(p.callerName)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openPi)

        // Offer "Call back" only when the user may place calls and the
        // conversation is known.
        val me = store.user
        if (me != null && me.canCall && p.conversationId > 0) {
            val callBackIntent = CallActivity.intentStart(ctx, p.conversationId, p.kind)
            // Slot 4 shares the request-code space with the call-keyed slots, and the slot number
            // keeps the two actions apart.
            val callBackPi = PendingIntent.getActivity(
                ctx, rc(p.conversationId, 4), callBackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(
                0, "Call back", callBackPi,
            )
        }

        try { nm.notify(missedId(p.conversationId.takeIf { it > 0 } ?: p.callId), builder.build()) }
        catch (_: Throwable) {}
    }

    /* ---------------- Ongoing call ---------------- */

    /**
     * Build the silent, ongoing notification shown while a call is live, with
     * a "Hang up" action.
     */
    fun ongoing(ctx: Context, callId: Long, kind: String, peerName: String): Notification {
        ensureChannels(ctx)
        val openPi = PendingIntent.getActivity(
            ctx, rc(callId, 5),
            CallActivity.intentView(ctx, callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val hangupPi = PendingIntent.getBroadcast(
            ctx, rc(callId, 6),
            CallActionReceiver.hangupIntent(ctx, callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val name = peerName.trim()
        // A blank name gives a title with no " · " suffix and a generic subtitle.
        val sub = name.ifEmpty { "Tap to return to the call" }
        return NotificationCompat.Builder(ctx, CH_CALL_ONGOING)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(accent())
            .setContentTitle(
                CallFormat.ongoingTitle(kind) +
                    if (name.isEmpty()) "" else " · $name",
            )
            .setContentText(sub)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setUsesChronometer(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setContentIntent(openPi)
            .addAction(0, "Hang up", hangupPi)
            .build()
    }

    /* ---------------- Realtime bridge ---------------- */

    /**
     * Bridge realtime call.* events → ringing notifications + ended-call
     * cleanup. Only a logged-in session rings, and a duplicate delivery is
     * collapsed by [isHandled].
     *
     * Safe to call repeatedly — guarded so we collect once.
     */
    private val realtimeStarted = AtomicBoolean(false)
    fun watchRealtime(app: App, scope: CoroutineScope) {
        // The first caller wins. Later calls are no-ops, even with a different scope.
        if (!realtimeStarted.compareAndSet(false, true)) return
        scope.launch {
            app.realtime.events.collect { ev ->
                if (!ev.type.startsWith("call.")) return@collect
                try {
                    val c = ev.payload.optJSONObject("call") ?: return@collect
                    val call = CallInfo.from(c)
                    if (call.id <= 0L) return@collect
                    if (ev.type == "call.ringing" && call.isIncoming && call.isRinging) {
                        // Dedupe vs push delivery — both paths can fire for the
                        // same call. showIncoming is the single dedupe-guarded
                        // entry point.
                        if (app.store.isLoggedIn && !isHandled(app.store, call.id)) {
                            showIncoming(app, app.store, CallFormat.incomingDataOf(call))
                        }
                    } else if (CallFormat.endsRinging(ev.type)) {
                        // Server already settled the call; drop the ring + ringing
                        // screen.
                        cancelIncoming(app, call.id)
                        _endedCalls.tryEmit(call.id)
                    }
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Ask the server for an active ringing call and ring for it, at most once
     * per [ACTIVE_CHECK_GAP_MS]. Skipped for admins and for accounts that still
     * need approval or a subscription.
     */
    @Volatile
    private var lastActiveCheckMs = 0L
    private const val ACTIVE_CHECK_GAP_MS = 20_000L
    fun checkActive(app: App) {
        val store = app.store
        if (!store.isLoggedIn) return
        val me = store.user
        val peerIsAdmin = (me != null && me.isAdmin) ||
            (store.account?.isAdmin == true)
        if (peerIsAdmin) return
        store.account?.let { if (it.needsApproval || it.needsSubscription) return }
        val now = System.currentTimeMillis()
        // 0 means never checked. A check within 20 s of the last one is skipped.
        if (lastActiveCheckMs != 0L && now - lastActiveCheckMs < ACTIVE_CHECK_GAP_MS) return
        // Stamped before the request is launched, so a failed request still counts toward the gap.
        lastActiveCheckMs = now
        app.appScope.launch {
            try {
                val call = app.api.activeCall()
                offerActive(app, call)
            } catch (_: Exception) {}
        }
    }

    fun offerActive(ctx: Context, call: CallInfo?) {
        call ?: return
        if (!call.isIncoming || !call.isRinging || call.id <= 0L) return
        val a = getApp(ctx)
        val s = a.store
        // A call the push or realtime path has already handled is not offered again.
        if (isHandled(s, call.id)) return // realtime/push already handled it
        showIncoming(ctx, s, CallFormat.incomingDataOf(call))
    }
}
