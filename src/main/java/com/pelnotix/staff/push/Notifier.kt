package com.pelnotix.staff.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.LruCache
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import com.pelnotix.staff.MainActivity
import com.pelnotix.staff.R
import com.pelnotix.staff.app
import com.pelnotix.staff.call.CallNotifier
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.ui.theme.ThemeState
import com.pelnotix.staff.util.Fmt
import java.util.Calendar
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * Builds the system notifications.
 *
 * A customer message becomes a MessagingStyle notification:
 *
 *  • **one notification per conversation** (notification id derived from
 *    the conversation id), with the sender's avatar as the large icon
 *    when one can be loaded,
 *  • **image messages** use a BigPictureStyle with the image itself,
 *  • an inline **Reply** and a **Mark read** action, and
 *  • they **group** under one summary.
 *
 * Rich construction is wrapped so that, on any failure, a minimal
 * notification is posted instead. Messages post to one channel per tone
 * (`messages_<tone>`), to `messages_silent` when the sound is off, or to
 * `messages_quiet` during quiet hours.
 */
object Notifier {
    const val GROUP = "pelnotix_messages"
    private const val SUMMARY_ID = 1

    const val CH_SILENT = "messages_silent"
    const val CH_QUIET = "messages_quiet"
    const val CH_BROADCASTS = "broadcasts"
    const val CH_UPDATES = "updates"

    private const val UPDATE_ID = 7000
    private const val REPORT_ID_BASE = 7200
    private const val REVIEW_ID_BASE = 7600
    private const val TEST_ID = 7100
    private const val TOTAL_BUDGET_MS = 7_500L
    private const val CONV_ID_BASE = 10_000

    // Notification actions (handled by NotifActionReceiver)
    const val ACTION_REPLY = "com.pelnotix.staff.action.REPLY"
    const val ACTION_READ = "com.pelnotix.staff.action.MARK_READ"
    // Group chats get their own Reply / Mark-read actions so the receiver
    // can tell them apart from the 1:1 ones.
    const val ACTION_REPLY_GROUP = "com.pelnotix.staff.action.REPLY_GROUP"
    const val ACTION_READ_GROUP = "com.pelnotix.staff.action.MARK_READ_GROUP"

    // RemoteInput key of the inline reply text.
    const val KEY_REPLY = "reply_text"

    // Intent extras read by MainActivity to deep-link.
    const val EXTRA_CONV = "conversation_id"
    const val EXTRA_MSG = "message_id"
    const val EXTRA_TAB = "open_tab"
    const val EXTRA_TYPE = "type"
    const val EXTRA_REPORT_ID = "report_id"
    const val EXTRA_REVIEW_ID = "review_id"
    const val TAB_HEALTH = "health"

    // Notification extra carrying the customer name of a conversation row.
    private const val EXTRA_NAME = "customer_name"

    // Group-chat extras. GROUP_ID_BASE gives each group a stable notification id
    // distinct from any conversation id. GROUP_NAME keeps the group title on the
    // posted notification so an inline reply can rebuild the header.
    const val GROUP_ID_BASE = 1_100_000
    /**
     * Join-request ids get JOIN_ID_BASE plus the group id modulo 1_000_000, which is 2_200_000 to
     * 3_199_999. That band sits between the group rows and V3_ID_BASE, so a group's join request
     * and its message row never replace each other.
     */
    private const val JOIN_ID_BASE = 2_200_000
    const val EXTRA_GROUP = "group_id"
    private const val EXTRA_GROUP_NAME = "group_name"

    // V3 push types. A type's position here spreads the notification ids
    // that [showV3] posts.
    val V3_TYPES = setOf(
        "staff_join_request", "staff_approved", "staff_rejected",
        "subscription_request", "subscription_approved", "subscription_rejected",
        "subscription_reminder", "subscription_expired"
    )

    // Extra carrying the tab a V3 notification tap opens.
    const val EXTRA_V3_TAB = "tab"

    /** Notification ids reserved for V3 pushes, above the group and
     *  join-request id bands. */
    const val V3_ID_BASE = 3_300_000

    /** The notification channel a new-message ping should use for the chosen setting. */
    fun messagesChannelId(store: Store): String =
        if (!store.soundOn) CH_SILENT else "messages_${store.effectiveTone}"

    /**
     * Is the current local time inside the user's quiet-hours window? An
     * overnight window (e.g. 22:00 until 06:00) wraps past midnight; a
     * zero-length window (equal times) is treated as off.
     */
    fun inQuietHours(store: Store): Boolean {
        if (!store.quietOn) return false
        val from = store.quietFrom
        val to = store.quietTo
        if (from == to) return false
        val cal = Calendar.getInstance()
        // Minutes since local midnight. For example, 23:30 is 1_410.
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // For a same-day window, the end is exclusive: 09:00–17:00 (540–1_020) includes 16:59 but
        // not 17:00. For an overnight window of 22:00–06:00 (1_320–360), 23:30 (1_410) and 05:59
        // (359) are inside, and 06:00 (360) is not.
        return if (from < to) now in from until to else (now >= from || now < to)
    }

    /**
     * The channel a message is POSTED to: the normal tone/silent channel,
     * swapped for the silent quiet-hours channel while now falls in the
     * user's quiet-hours window.
     */
    fun postChannelId(store: Store): String =
        if (inQuietHours(store)) CH_QUIET else messagesChannelId(store)

    private fun toneUri(ctx: Context, tone: String) =
        Uri.parse("android.resource://${ctx.packageName}/raw/tone_$tone")

    /**
     * Create every notification channel that doesn't exist yet. Safe to call
     * every start and on every push.
     */
    fun ensureChannels(ctx: Context, store: Store) {
        // A channel-creation failure must never propagate before the caller
        // posts its notification — swallow it; the next call re-runs this.
        try {
        // A missing NotificationManager returns from ensureChannels outright, so the call channels
        // are skipped as well.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return

        // One channel per tone; the chosen tone is just which channel a
        // message ping uses.
        for (tone in Store.TONES) ensureMessageChannel(ctx, nm, "messages_$tone", tone)
        ensureMessageChannel(ctx, nm, CH_SILENT, null)
        ensureQuietChannel(ctx, nm)

        ensureSimpleChannel(
            nm, CH_BROADCASTS,
            ctx.getString(R.string.channel_broadcasts),
            ctx.getString(R.string.channel_broadcasts_desc)
        )
        ensureSimpleChannel(
            nm, CH_UPDATES,
            ctx.getString(R.string.channel_updates),
            ctx.getString(R.string.channel_updates_desc)
        )
        } catch (_: Throwable) {}
        // The call channels are created separately from the message channels.
        try { CallNotifier.ensureChannels(ctx) } catch (_: Throwable) {}
    }

    // Human-facing names for the per-tone channels (also shown in system
    // settings).
    private val TONE_LABELS = mapOf(
        "chime" to "Chime", "pop" to "Pop", "drop" to "Drop", "ding" to "Ding"
    )

    // The app accent, read dynamically so the notification colour tracks
    // the user's theme.
    private val teal get() = ThemeState.accentColors.teal.toArgb()

    private fun ensureMessageChannel(ctx: Context, nm: NotificationManager, id: String, tone: String?) {
        // Channel settings are fixed at creation, so an existing channel is
        // left as it is.
        if (nm.getNotificationChannel(id) != null) return
        // A tone without a label is shown by its own name; the null tone is labelled "Silent".
        val label = tone?.let { TONE_LABELS[it] ?: it } ?: "Silent"
        val ch = NotificationChannel(
            id,
            "${ctx.getString(R.string.channel_messages)} ($label)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = if (tone == null)
                "New customer messages, without a sound. Used when the sound is switched off in the app."
            else
                "New customer messages with the $label sound."
            enableVibration(true)
            enableLights(true)
            // The accent is read only when the channel is created, and an existing channel is
            // never rebuilt, so later theme changes leave the light colour as it was.
            lightColor = teal
            setShowBadge(true)
            if (tone == null) {
                setSound(null, null)
            } else {
                setSound(
                    toneUri(ctx, tone),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
        }
        nm.createNotificationChannel(ch)
    }

    // Quiet-hours channel: no sound, no vibration, no lights.
    private fun ensureQuietChannel(ctx: Context, nm: NotificationManager) {
        // Created once and left as it is (same as ensureMessageChannel).
        if (nm.getNotificationChannel(CH_QUIET) != null) return
        val ch = NotificationChannel(
            CH_QUIET,
            "${ctx.getString(R.string.channel_messages)} (Quiet hours)",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "New customer messages during your quiet hours: no sound, no vibration."
            enableVibration(false)
            enableLights(false)
            setSound(null, null)
            setShowBadge(true)
        }
        nm.createNotificationChannel(ch)
    }

    private fun ensureSimpleChannel(nm: NotificationManager, id: String, name: String, desc: String) {
        // Same once-only rule as the message channels.
        if (nm.getNotificationChannel(id) != null) return
        val ch = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = desc
        }
        nm.createNotificationChannel(ch)
    }

    /** Per-conversation notification id. */
    private fun convNotifId(convId: Long): Int = CONV_ID_BASE + (convId % 1_000_000).toInt()

    /** Stable notification id for a group's message-notification row, in a
     *  band apart from the conversation ids. */
    private fun groupNotifId(groupId: Long): Int = GROUP_ID_BASE + (groupId % 1_000_000).toInt()

    /** Stable id for a group's join-request notification, in a band apart
     *  from [GROUP_ID_BASE] (group-message rows). */
    private fun joinNotifId(groupId: Long): Int = JOIN_ID_BASE + (groupId % 1_000_000).toInt()

    /** A PendingIntent that opens MainActivity, carrying the conversation,
     *  tab, type, report and group extras that are set. */
    private fun openAppIntent(
        ctx: Context,
        requestCode: Int,
        convId: Long,
        tab: String?,
        type: String? = null,
        reportId: Long = 0L,
        groupId: Long = 0L
    ): PendingIntent {
        val launch = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Extras are added only when set, so MainActivity sees them as absent rather than 0 or
            // null.
            if (convId > 0L) putExtra(EXTRA_CONV, convId)
            if (tab != null) putExtra(EXTRA_TAB, tab)
            if (type != null) putExtra(EXTRA_TYPE, type)
            if (reportId > 0L) putExtra(EXTRA_REPORT_ID, reportId)
            if (groupId > 0L) putExtra(EXTRA_GROUP, groupId)
        }
        // PendingIntents with the same target and request code are one object; under
        // FLAG_UPDATE_CURRENT, the last extras posted win.
        return PendingIntent.getActivity(
            ctx, requestCode, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun nameOf(d: Map<String, String>): String =
        d["customer_name"]?.takeIf { it.isNotBlank() }
            ?: d["title"]?.takeIf { it.isNotBlank() }
            ?: "Customer"

    /**
     * media_type takes precedence over message_type, and a blank value counts as missing.
     */
    private fun kindOf(d: Map<String, String>): String =
        d["media_type"]?.takeIf { it.isNotBlank() }
            ?: d["message_type"]?.takeIf { it.isNotBlank() } ?: "text"

    private fun textOf(d: Map<String, String>): String {
        val kind = kindOf(d)
        val body = d["body"].orEmpty()
        // A body that is empty or only whitespace is replaced by a label for the message kind.
        return body.ifBlank {
            when (kind) {
                "image" -> "📷 Photo"
                "voice" -> "🎤 Voice message"
                "file" -> "📄 Document"
                else -> "New message"
            }
        }
    }

    /** Entry point. Only alerts when the app is NOT in the foreground. */
    fun showMessage(ctx: Context, store: Store, d: Map<String, String>) {
        // Foreground suppression comes before everything else, including the mute check. The mute
        // check only applies to a positive id, since 0 means the push named no conversation.
        if (ctx.app.isForeground) return
        // A missing or non-numeric conversation_id becomes 0 and takes the plain path.
        val convId = d["conversation_id"]?.toLongOrNull() ?: 0L
        // A muted conversation posts nothing.
        if (convId > 0L && store.isConversationMuted(convId)) return
        // If the rich path throws, it is retried once as plain. A second failure is swallowed so
        // the push handler never throws.
        try {
            if (convId > 0L) showMessageRich(ctx, store, d, convId)
            else showMessagePlain(ctx, store, d, convId)
        } catch (_: Throwable) {
            // Any failure → the plain fallback.
            try { showMessagePlain(ctx, store, d, convId) } catch (_: Throwable) {}
        }
    }

    // ── Rich path ──────────────────────────────────────────────────────

    private fun showMessageRich(ctx: Context, store: Store, d: Map<String, String>, convId: Long) {
        ensureChannels(ctx, store)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // One overall budget: rich assets are best-effort, the notification
        // itself must still be posted in time.
        val deadline = SystemClock.elapsedRealtime() + TOTAL_BUDGET_MS

        val name = nameOf(d)
        val kind = kindOf(d)
        val text = textOf(d)
        val serverId = d["message_id"]?.toLongOrNull() ?: 0L
        // A missing timestamp, or a parse result of 0 or less, falls back to the current time.
        val whenMs = d["sent_at"]?.let { Fmt.parseIso(it) }?.takeIf { it > 0 }
            ?: System.currentTimeMillis()
        // Conversation rows get the conversation id modulo 1_000_000, plus CONV_ID_BASE. For
        // example, conversation 1_234_567 gives 234_567 + 10_000 = 244_567. Rows span 10_000 to
        // 1_009_999, so no conversation row can land on SUMMARY_ID or another fixed id band.
        val notifId = convNotifId(convId)

        // Load the sender avatar (best-effort).
        var avatar: Bitmap? = null
        d["avatar_url"]?.takeIf { it.isNotBlank() }?.let {
            // The avatar gets at most 2_500 ms of the shared budget; a failure leaves it null.
            avatar = runCatching { loadAvatar(ctx, it, budget(deadline, 2_500)) }.getOrNull()
        }

        // Image message → BigPictureStyle.
        val imageUrl = d["image_url"]
        if (kind == "image" && !imageUrl.isNullOrBlank()) {
            // The picture gets at most 4_000 ms of what remains. Without it, the message continues
            // as a MessagingStyle line.
            val big = runCatching { fetchBitmap(ctx, imageUrl, budget(deadline, 4_000), maxDim = 900) }
                .getOrNull()
            if (big != null) {
                // bigLargeIcon(null) clears the large icon in the expanded view. The collapsed row
                // shows the avatar, or the picture itself when no avatar loaded.
                val b = baseBuilder(ctx, store, convId, name, serverId, animOnce = false)
                    .setContentTitle(name)
                    .setContentText(text)
                    .setLargeIcon(avatar ?: big)   // expanded: avatar beside the picture
                    .setStyle(NotificationCompat.BigPictureStyle()
                        .bigPicture(big)
                        .bigLargeIcon(null as Bitmap?)
                        .setSummaryText(text))
                    .setWhen(whenMs)
                nm.notify(notifId, b.build())
                postSummary(ctx, store, nm)
                return
            }
            // image load failed → fall through to the text/MessagingStyle path
        }

        // Text / voice / file → MessagingStyle, appending to the stacked
        // conversation thread. The user's own Person is named after the
        // signed-in user, or "Me".
        val me = store.user?.name?.takeIf { it.isNotBlank() } ?: "Me"
        val self = Person.Builder().setName(me).build()
        val sender = Person.Builder().setName(name).setKey("c$convId").apply {
            avatar?.let { setIcon(IconCompat.createWithBitmap(it)) }
        }.build()
        // A live thread keeps its earlier messages; otherwise a new style is started with the
        // user's own Person.
        val style = existingStyle(nm, notifId) ?: NotificationCompat.MessagingStyle(self)
        style.addMessage(text, whenMs, sender)

        val b = baseBuilder(ctx, store, convId, name, serverId, animOnce = false)
            .setStyle(style)
            .setWhen(whenMs)
        avatar?.let { b.setLargeIcon(it) }
        nm.notify(notifId, b.build())
        postSummary(ctx, store, nm)
    }

    /** Plain single notification, used without a conversation id or when the
     *  rich path fails. */
    private fun showMessagePlain(ctx: Context, store: Store, d: Map<String, String>, convId: Long) {
        ensureChannels(ctx, store)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val name = nameOf(d)
        val text = textOf(d)
        val serverId = d["message_id"]?.toLongOrNull() ?: 0L
        // Without a conversation, the id is 8000 plus the message id modulo 1_000. For example,
        // message 12_345 gives 8_345, and a push with no message id gives 8_000.
        val notifId = if (convId > 0L) convNotifId(convId) else (8000 + (serverId % 1_000).toInt())
        val b = NotificationCompat.Builder(ctx, postChannelId(store))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(teal)
            .setContentTitle(name)
            .setContentText(text)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openAppIntent(ctx, notifId, convId, null))
        nm.notify(notifId, b.build())
    }

    /** The existing MessagingStyle for this conversation, so a second push
     *  appends to the stacked thread instead of replacing it. */
    private fun existingStyle(nm: NotificationManager, id: Int): NotificationCompat.MessagingStyle? {
        for (sbn in nm.activeNotifications) {
            // Only the untagged row with this id is extended; tagged rows such as `conv-<id>` are
            // skipped. If the row holds a BigPictureStyle, extraction yields null and a fresh
            // thread is started instead.
            if (sbn.id != id || sbn.tag != null) continue
            return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.notification)
        }
        return null
    }

    /** Shared builder: group, Reply + Mark-read actions, deep link, channel. */
    private fun baseBuilder(
        ctx: Context, store: Store, convId: Long, name: String, msgId: Long, animOnce: Boolean
    ): NotificationCompat.Builder {
        val notifId = convNotifId(convId)

        val remoteInput = RemoteInput.Builder(KEY_REPLY)
            .setLabel(ctx.getString(R.string.notif_reply_hint))
            .build()
        // Reply uses request code notifId * 2 and Mark-read uses notifId * 2 + 1. With
        // FLAG_UPDATE_CURRENT, a shared code would overwrite another conversation's extras. For
        // example, row 244_567 gets 489_134 and 489_135.
        val replyIntent = Intent(ctx, NotifActionReceiver::class.java).apply {
            action = ACTION_REPLY
            putExtra(EXTRA_CONV, convId)
            putExtra(EXTRA_MSG, msgId)
        }
        // Mutable: the system fills the RemoteInput extra into this intent.
        val replyPi = PendingIntent.getBroadcast(
            ctx, notifId * 2, replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_notification, ctx.getString(R.string.notif_reply), replyPi
        ).addRemoteInput(remoteInput)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()

        val readIntent = Intent(ctx, NotifActionReceiver::class.java).apply {
            action = ACTION_READ
            putExtra(EXTRA_CONV, convId)
            putExtra(EXTRA_MSG, msgId)
        }
        val readPi = PendingIntent.getBroadcast(
            ctx, notifId * 2 + 1, readIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val readAction = NotificationCompat.Action.Builder(
            R.drawable.ic_notification, ctx.getString(R.string.notif_mark_read), readPi
        ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()

        // Keep the customer name so an inline reply can echo the sent reply.
        val extras = Bundle().apply { putString(EXTRA_NAME, name) }

        // The channel is resolved on every build, so quiet hours are re-checked for each post,
        // including reply echoes.
        return NotificationCompat.Builder(ctx, postChannelId(store))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(teal)
            .setContentIntent(openAppIntent(ctx, notifId, convId, null))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(GROUP)
            .setOnlyAlertOnce(animOnce)
            .addAction(replyAction)
            .addAction(readAction)
            .addExtras(extras)
    }

    /** One summary that groups all the conversation notifications. */
    private fun postSummary(ctx: Context, store: Store, nm: NotificationManager) {
        val summary = NotificationCompat.Builder(ctx, postChannelId(store))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(teal)
            .setContentTitle("Pelnotix Staff")
            .setContentText("New messages")
            .setStyle(NotificationCompat.InboxStyle().setSummaryText("New messages"))
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(ctx, SUMMARY_ID, 0L, null))
            .setOnlyAlertOnce(true)
            .build()
        // The summary is re-posted after every conversation or group message under the one fixed
        // SUMMARY_ID. setOnlyAlertOnce keeps those re-posts from alerting a second time.
        nm.notify(SUMMARY_ID, summary)
    }

    /**
     * Echo an inline reply (or a failure) into the open conversation
     * notification, then refresh it in place (quiet re-post).
     */
    fun echoReply(ctx: Context, store: Store, convId: Long, text: String, failed: Boolean) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val notifId = convNotifId(convId)

        // The live notification carries the conversation's name and its
        // MessagingStyle thread.
        var name = "Customer"
        var style: NotificationCompat.MessagingStyle? = null
        for (sbn in nm.activeNotifications) {
            if (sbn.id == notifId && sbn.tag == null) {
                style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.notification)
                name = sbn.notification.extras.getString(EXTRA_NAME) ?: name
            }
        }
        // Without the live thread there is nothing to echo into.
        if (style == null) return
        // A null Person marks the line as written by the user, shown under the style's own Person.
        // A failed send is still echoed, with a warning prefix.
        style.addMessage(if (failed) "⚠️ Not sent: $text" else text, System.currentTimeMillis(), null as Person?)

        // msgId is 0 because an echoed reply has no server message. With animOnce the re-post sets
        // setOnlyAlertOnce, so refreshing the row does not sound or vibrate again.
        val b = baseBuilder(ctx, store, convId, name, 0L, animOnce = true)
            .setStyle(style)
            .setWhen(System.currentTimeMillis())
        nm.notify(notifId, b.build())
    }

    // ── Group-chat path ────────────────────────────────────────────────
    //
    // Driven off the `group_message` pushes. Group notifications get their own
    // Reply / Mark-read actions (ACTION_REPLY_GROUP / ACTION_READ_GROUP),
    // carrying the group id.

    private fun groupIdOf(d: Map<String, String>): Long = d["group_id"]?.trim()?.toLongOrNull() ?: 0L
    private fun groupNameOf(d: Map<String, String>): String = d["title"]?.takeIf { it.isNotBlank() } ?: "Group"
    private fun groupSenderOf(d: Map<String, String>): String =
        d["sender_name"]?.takeIf { it.isNotBlank() } ?: "Member"

    // Drop a leading "Sender: " from the body (MessagingStyle shows the
    // sender itself).
    private fun groupTextOf(d: Map<String, String>, sender: String): String {
        val raw = d["body"].orEmpty().trim()
        // For example, sender "Member" with body "Member: ok" gives "ok". A body that is only the
        // prefix falls through to the kind label.
        val cleaned = raw.removePrefix("$sender: ").trim()
        if (cleaned.isNotEmpty()) return cleaned
        return when (kindOf(d)) {
            "voice"   -> "🎤 Voice message"
            "image"   -> "📷 Photo"
            "file"    -> "📄 Document"
            else      -> "New message"
        }
    }

    /** Entry point. In the foreground, only an @mention in a group that isn't
     *  open plays the tone once (keyed by group and message id); otherwise a
     *  notification is posted. */
    fun showGroupMessage(ctx: Context, store: Store, d: Map<String, String>) {
        val am = ctx.app
        val groupId = groupIdOf(d)
        if (am.isForeground) {
            // While in the foreground nothing is ever posted. Only an @mention ("1") in a group
            // other than the open one plays the tone. The key "g<groupId>:<messageId>" makes a
            // repeated push of the same message play it only once.
            if (d["mention"] == "1" && groupId > 0L && am.openGroupId != groupId) {
                val mid = d["message_id"]?.trim().orEmpty()
                NotifTools.playToneOnce(ctx, store, "g$groupId:$mid")
            }
            return
        }
        try {
            if (groupId > 0L) showGroupRich(ctx, store, d, groupId) else showGroupPlain(ctx, store, d, groupId)
        } catch (_: Throwable) {
            try { showGroupPlain(ctx, store, d, groupId) } catch (_: Throwable) {}
        }
    }

    private fun showGroupRich(ctx: Context, store: Store, d: Map<String, String>, groupId: Long) {
        ensureChannels(ctx, store)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val deadline = SystemClock.elapsedRealtime() + TOTAL_BUDGET_MS

        val name = groupNameOf(d)
        val sender = groupSenderOf(d)
        val senderKey = d["sender_key"]?.trim().orEmpty()
        val text = groupTextOf(d, sender)
        val kind = kindOf(d)
        val serverId = d["message_id"]?.trim()?.toLongOrNull() ?: 0L
        val whenMs = d["sent_at"]?.let { Fmt.parseIso(it) }?.takeIf { it > 0 }
            ?: System.currentTimeMillis()
        // Group rows get GROUP_ID_BASE plus the group id modulo 1_000_000, which is 1_100_000 to
        // 2_099_999. For example, group 42 gives 1_100_042. cancelSummaryIfAlone counts exactly
        // this band as group rows.
        val notifId = groupNotifId(groupId)

        // Sender avatar = the icon next to the sender's lines. Group image =
        // the large icon.
        var senderAvatar: Bitmap? = null
        d["sender_avatar_url"]?.takeIf { it.isNotBlank() }?.let {
            // Each avatar is capped at 2_000 ms, and the sender avatar is tried first, so it gets
            // the time when the budget is short.
            senderAvatar = runCatching { loadAvatar(ctx, it, budget(deadline, 2_000)) }.getOrNull()
        }
        var groupAvatar: Bitmap? = null
        d["avatar_url"]?.takeIf { it.isNotBlank() }?.let {
            groupAvatar = runCatching { loadAvatar(ctx, it, budget(deadline, 2_000)) }.getOrNull()
        }

        // Image message → BigPictureStyle.
        val imageUrl = d["image_url"]
        if (kind == "image" && !imageUrl.isNullOrBlank()) {
            // After two full-length avatar loads, 7_500 - 2_000 - 2_000 = 3_500 ms remain, which
            // is exactly this cap.
            val big = runCatching { fetchBitmap(ctx, imageUrl, budget(deadline, 3_500), maxDim = 900) }
                .getOrNull()
            if (big != null) {
                val caption = "$sender: $text"
                val b = groupBaseBuilder(ctx, store, groupId, name, serverId, animOnce = false)
                    .setContentTitle(name)
                    .setContentText(caption)
                    .setLargeIcon(groupAvatar ?: big)   // expanded: group image beside the picture
                    .setStyle(NotificationCompat.BigPictureStyle()
                        .bigPicture(big)
                        .bigLargeIcon(null as Bitmap?)
                        .setSummaryText(caption))
                    .setWhen(whenMs)
                nm.notify(notifId, b.build())
                postSummary(ctx, store, nm)
                return
            }
        }

        // Text / voice / file → group MessagingStyle, thread kept by
        // appending to the existing notification's style.
        val me = store.user?.name?.takeIf { it.isNotBlank() } ?: "Me"
        val self = Person.Builder().setName(me).build()
        // The sender key falls back to the sender name when the push has none.
        val key = "g$groupId:" + (if (senderKey.isNotEmpty()) senderKey else sender)
        // The `g<groupId>:` prefix keeps a key from one group distinct from the same key in
        // another group.
        val senderPerson = Person.Builder().setName(sender).setKey(key).apply {
            senderAvatar?.let { setIcon(IconCompat.createWithBitmap(it)) }
        }.build()
        val style = existingStyle(nm, notifId) ?: NotificationCompat.MessagingStyle(self)
        // The title and the group layout are set on every post, including on an extracted style,
        // so the header always shows the current group name.
        style.conversationTitle = name
        style.isGroupConversation = true
        style.addMessage(text, whenMs, senderPerson)

        val b = groupBaseBuilder(ctx, store, groupId, name, serverId, animOnce = false)
            .setStyle(style)
            .setWhen(whenMs)
        groupAvatar?.let { b.setLargeIcon(it) }
        nm.notify(notifId, b.build())
        postSummary(ctx, store, nm)
    }

    private fun showGroupPlain(ctx: Context, store: Store, d: Map<String, String>, groupId: Long) {
        ensureChannels(ctx, store)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val sender = groupSenderOf(d)
        val text = groupTextOf(d, sender)
        val serverId = d["message_id"]?.trim()?.toLongOrNull() ?: 0L
        val notifId = if (groupId > 0L) groupNotifId(groupId) else (8000 + (serverId % 1_000).toInt())
        val b = NotificationCompat.Builder(ctx, postChannelId(store))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(teal)
            .setContentTitle(groupNameOf(d))
            .setContentText("$sender: $text")
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openAppIntent(ctx, notifId, 0L, null, type = "group_message", groupId = groupId))
        nm.notify(notifId, b.build())
    }

    /** Shared group-notification builder: Reply + Mark-read (group actions),
     *  grouped under the generic summary, deep-linking to the group. */
    private fun groupBaseBuilder(
        ctx: Context, store: Store, groupId: Long, name: String, msgId: Long, animOnce: Boolean
    ): NotificationCompat.Builder {
        val notifId = groupNotifId(groupId)

        val remoteInput = RemoteInput.Builder(KEY_REPLY)
            .setLabel(ctx.getString(R.string.notif_reply_hint))
            .build()
        // As in baseBuilder, the request codes are notifId * 2 and notifId * 2 + 1. For example,
        // row 1_100_042 gets 2_200_084 and 2_200_085. The largest group row is 2_099_999, which
        // gives 4_199_999, well inside Int.
        val replyIntent = Intent(ctx, NotifActionReceiver::class.java).apply {
            action = ACTION_REPLY_GROUP
            putExtra(EXTRA_GROUP, groupId)
            putExtra(EXTRA_MSG, msgId)
        }
        val replyPi = PendingIntent.getBroadcast(
            ctx, notifId * 2, replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_notification, ctx.getString(R.string.notif_reply), replyPi
        ).addRemoteInput(remoteInput)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()

        val readIntent = Intent(ctx, NotifActionReceiver::class.java).apply {
            action = ACTION_READ_GROUP
            putExtra(EXTRA_GROUP, groupId)
            putExtra(EXTRA_MSG, msgId)
        }
        val readPi = PendingIntent.getBroadcast(
            ctx, notifId * 2 + 1, readIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val readAction = NotificationCompat.Action.Builder(
            R.drawable.ic_notification, ctx.getString(R.string.notif_mark_read), readPi
        ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()

        // Keep the group name so an inline reply can rebuild the header.
        val extras = Bundle().apply { putString(EXTRA_GROUP_NAME, name) }

        return NotificationCompat.Builder(ctx, postChannelId(store))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(teal)
            .setContentIntent(openAppIntent(ctx, notifId, 0L, null, type = "group_message", groupId = groupId))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(GROUP)
            .setOnlyAlertOnce(animOnce)
            .addAction(replyAction)
            .addAction(readAction)
            .addExtras(extras)
    }

    /**
     * Echo an inline group reply into the open group notification (quiet
     * re-post).
     */
    fun echoGroupReply(ctx: Context, store: Store, groupId: Long, text: String, failed: Boolean) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val notifId = groupNotifId(groupId)

            var name = "Group"
            var style: NotificationCompat.MessagingStyle? = null
            for (sbn in nm.activeNotifications) {
                if (sbn.id == notifId && sbn.tag == null) {
                    style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.notification)
                    name = sbn.notification.extras.getString(EXTRA_GROUP_NAME) ?: name
                }
            }
            if (style == null) return
            style.addMessage(if (failed) "⚠️ Not sent: $text" else text, System.currentTimeMillis(), null as Person?)

            val b = groupBaseBuilder(ctx, store, groupId, name, 0L, animOnce = true)
                .setStyle(style)
                .setWhen(System.currentTimeMillis())
            nm.notify(notifId, b.build())
        } catch (_: Throwable) {}
    }

    // ── Group membership / join-request notifications ──────────────────
    //
    // Each one taps through to the group via EXTRA_GROUP and falls back to a
    // minimal notification when building fails.

    /** Show the "you were added to a group" notification. */
    fun showGroupAdded(ctx: Context, store: Store, d: Map<String, String>) {
        val groupId = groupIdOf(d)
        val title = d["title"]?.takeIf { it.isNotBlank() } ?: "Added to a group"
        val body = d["body"]?.takeIf { it.isNotBlank() } ?: "Tap to open the group."
        // A known group reuses the group's message-row id, so this notice and that group's message
        // notification replace each other. Without a group id, the id is 8400 plus the current
        // milliseconds modulo 90, which is 8400 to 8489.
        val notifId = if (groupId > 0L) groupNotifId(groupId) else 8400 + ((System.currentTimeMillis() % 90).toInt())
        try {
            ensureChannels(ctx, store)
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // A missing group avatar must never lose the notification.
            var avatar: Bitmap? = null
            d["avatar_url"]?.takeIf { it.isNotBlank() }?.let {
                // This call uses a fixed 2_500 ms rather than a shared budget. runCatching leaves
                // the avatar null on failure, so the notification still posts.
                runCatching { avatar = loadAvatar(ctx, it, 2_500) }
            }
            val b = NotificationCompat.Builder(ctx, postChannelId(store))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(teal)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(openAppIntent(ctx, notifId, 0L, null, type = "group_added", groupId = groupId))
            avatar?.let { b.setLargeIcon(it) }
            nm.notify(notifId, b.build())
        } catch (_: Throwable) {
            // Fallback: a visible minimal notification.
            postMinimalGroup(ctx, postChannelId(store), title, body, notifId, "group_added", groupId)
        }
    }

    /** Show the owner-facing join-request notification, one per group. */
    fun showJoinRequest(ctx: Context, store: Store, d: Map<String, String>) {
        val groupId = groupIdOf(d)
        val title = d["title"]?.takeIf { it.isNotBlank() } ?: "Join request"
        val body = d["body"]?.takeIf { it.isNotBlank() } ?: "Someone wants to join your group."
        // Without a group id, the id is 8450 to 8489, time-derived.
        val notifId = if (groupId > 0L) joinNotifId(groupId) else 8450 + ((System.currentTimeMillis() % 40).toInt())
        try {
            ensureChannels(ctx, store)
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val b = NotificationCompat.Builder(ctx, CH_BROADCASTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(teal)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(openAppIntent(ctx, notifId, 0L, null, type = "group_join_request", groupId = groupId))
            nm.notify(notifId, b.build())
        } catch (_: Throwable) {
            postMinimalGroup(ctx, CH_BROADCASTS, title, body, notifId, "group_join_request", groupId)
        }
    }

    /** A minimal group notification (deep-links to the group). */
    private fun postMinimalGroup(ctx: Context, channelId: String, title: String, body: String, id: Int, type: String, groupId: Long) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val b = NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(teal)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(openAppIntent(ctx, id, 0L, null, type = type, groupId = groupId))
            nm.notify(id, b.build())
        } catch (_: Throwable) {}
    }

    /** Cancel a customer chat's notifications: the [convNotifId] row and the
     *  `conv-<id>` tagged one. */
    fun cancelConversation(ctx: Context, convId: Long) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(convNotifId(convId))
        // Both the untagged conversation row and the `conv-<id>` row with id 0 are cleared before
        // the summary check.
        nm.cancel("conv-$convId", 0)
        cancelSummaryIfAlone(nm)
    }

    /** Drop the bundle summary once the last real notification is gone, so the
     *  shade doesn't show a header-only "New messages" orphan. */
    private fun cancelSummaryIfAlone(nm: NotificationManager) {
        // If reading the active notifications throws, the summary is kept.
        val hasOthers = try {
            nm.activeNotifications.any { sbn ->
                val tag = sbn.tag
                val id = sbn.id
                // Counted as real rows: the conversation band from CONV_ID_BASE to 1_009_999;
                // the group band from GROUP_ID_BASE to 2_099_999; and any row tagged `conv-` or
                // `group-`. Any other row, such as a broadcast or a join request, does not keep
                // the summary alive.
                val isNotifRow = id != SUMMARY_ID &&
                    ((id >= CONV_ID_BASE && id < CONV_ID_BASE + 1_000_000) || (id >= GROUP_ID_BASE && id < 2_100_000))
                isNotifRow || (tag != null &&
                    (tag.startsWith("conv-") || tag.startsWith("group-")))
            }
        } catch (_: Exception) { true }   // can't tell → leave the summary intact
        if (!hasOthers) nm.cancel(SUMMARY_ID)
    }

    /** Cancel a group's message-notification rows. */
    fun cancelGroup(ctx: Context, groupId: Long) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.cancel(groupNotifId(groupId))
            nm.cancel("group-$groupId", 0)
            cancelSummaryIfAlone(nm)
        } catch (_: Exception) {}
    }

    /** Clear a group's join-request notification. */
    fun cancelJoinRequests(ctx: Context, groupId: Long) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.cancel(joinNotifId(groupId))
        } catch (_: Exception) {}
    }

    /** Dismiss every posted notification of the app. */
    fun cancelAll(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.cancelAll()
    }

    // ── V3 staff / subscription notifications ──────────────────────────

    /** Fallback title when the push carries none. */
    private fun v3DefaultTitle(type: String): String = when (type) {
        // Staff (owner-facing)
        "staff_join_request"    -> "Request to join"
        // Staff (staff-facing): your own approval / rejection.
        "staff_approved"        -> "You're in"
        "staff_rejected"        -> "Request declined"

        // Subscription (owner-facing)
        "subscription_request"  -> "Subscription request"
        // Subscription (staff-facing)
        "subscription_approved"  -> "Subscription active"
        "subscription_rejected"  -> "Request declined"
        "subscription_reminder"  -> "Subscription ends soon"
        "subscription_expired"   -> "Subscription ended"
        else                    -> "Pelnotix"
    }

    /** Fallback body, same reason as [v3DefaultTitle]. */
    private fun v3DefaultBody(type: String): String = when (type) {
        "staff_join_request"    -> "Someone wants to join your team."
        "staff_approved"        -> "Your account was approved. You can start chatting."
        "staff_rejected"        -> "Your request to join was declined."

        "subscription_request"  -> "A staff member sent a payment."
        "subscription_approved"  -> "Your subscription is active."
        "subscription_rejected"  -> "The owner declined your payment request."
        "subscription_reminder"  -> "Renew your subscription to keep chatting."
        "subscription_expired"   -> "Renew to keep chatting."
        else                    -> ""
    }

    /** PendingIntent for V3 notification taps: carries the push type and,
     *  when given, the tab to open. */
    private fun openV3Intent(ctx: Context, requestCode: Int, type: String, tab: String?): PendingIntent {
        val launch = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_TYPE, type)
            if (!tab.isNullOrBlank()) putExtra(EXTRA_V3_TAB, tab)
        }
        return PendingIntent.getActivity(
            ctx, requestCode, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Post a V3 notification (staff join request, subscription payment,
     * etc.). The id comes from the type and the request id, or the user id
     * when the push has no request id.
     */
    fun showV3(ctx: Context, store: Store, d: Map<String, String>) {
        val type = d["type"].orEmpty()
        val title = d["title"]?.takeIf { it.isNotBlank() } ?: v3DefaultTitle(type)
        val body  = d["body"]?.takeIf { it.isNotBlank() } ?: v3DefaultBody(type)
        // The id packs three parts: V3_ID_BASE, 100_000 per position of the type in V3_TYPES, and
        // the request id (or, without one, the user id) modulo 100_000, with a negative id counted
        // as 0. For example, "subscription_request" (position 3) with request id 123_456 gives
        // 3_300_000 + 300_000 + 23_456 = 3_623_456. A type missing from V3_TYPES has position -1,
        // which is coerced to 0, so it shares the "staff_join_request" band. setOf keeps insertion
        // order, so reordering or inserting a type moves the ids of every type after it.
        val requestId = d["request_id"]?.trim()?.toLongOrNull()
            ?: d["user_id"]?.trim()?.toLongOrNull() ?: 0L
        // The type keeps two different events for the same id from replacing
        // each other.
        val notifId = V3_ID_BASE + (V3_TYPES.indexOf(type).coerceAtLeast(0) * 100_000) +
            ((if (requestId >= 0L) requestId else 0L) % 100_000).toInt()
        // An approval rings on the message channel; every other V3 push goes
        // to broadcasts.
        val channel = if (type == "staff_approved") messagesChannelId(store) else CH_BROADCASTS
        // "staff_approved" uses messagesChannelId, which ignores quiet hours. The fallback posts
        // with a time-derived id instead of notifId.
        try {
            ensureChannels(ctx, store)
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val b = NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(teal)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(openV3Intent(ctx, notifId, type, d["tab"]))
            nm.notify(notifId, b.build())
        } catch (_: Throwable) {
            // Fallback: minimal notification.
            showFallback(ctx, store, title, body, channel)
        }
    }

    /** An owner announcement, posted on the "broadcasts" channel. */
    fun showBroadcast(ctx: Context, store: Store, d: Map<String, String>) {
        try {
            ensureChannels(ctx, store)
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val title = d["title"]?.takeIf { it.isNotBlank() } ?: "Announcement"
            val body = d["body"].orEmpty()
            val serverId = d["message_id"]?.toLongOrNull() ?: System.currentTimeMillis()
            // The id is 3000 plus the message id modulo 3000, which is 3000 to 5999. For example,
            // message 7_123 gives 4_123. Without a message_id, the current milliseconds are used,
            // so each such broadcast gets its own row.
            val notifId = 3000 + (serverId % 3000).toInt()
            val b = NotificationCompat.Builder(ctx, CH_BROADCASTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(teal)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(openAppIntent(ctx, notifId, 0L, null))
            nm.notify(notifId, b.build())
        } catch (_: Throwable) {
            // The fallback checks only for null, not blank, and always uses id 3000, so successive
            // fallbacks replace one another.
            val title = d["title"] ?: "Announcement"
            val body = d["body"].orEmpty()
            postMinimal(ctx, CH_BROADCASTS, title, body, notifId = 3000)
        }
    }

    /** Show a new-report notification, keyed by the report id so a re-push
     *  updates in place; the tap carries `type="report"` and the report id. */
    fun showReport(ctx: Context, store: Store, d: Map<String, String>) {
        val reportId = d["report_id"]?.trim()?.toLongOrNull() ?: 0L
        val title = d["title"]?.takeIf { it.isNotBlank() } ?: "New report"
        val body = d["body"]?.takeIf { it.isNotBlank() } ?: "Open it to see what happened."
        // The id is REPORT_ID_BASE plus the report id modulo 400, which is 7200 to 7599. For
        // example, report 1_005 gives 7_205, and a re-push of the same report replaces it.
        showTyped(ctx, store, "report", title, body, REPORT_ID_BASE + (reportId % 400).toInt(), reportId)
    }

    /** Show a new-review notification; the tap carries `type="review"`. */
    fun showReview(ctx: Context, store: Store, d: Map<String, String>) {
        val reviewId = d["review_id"]?.trim()?.toLongOrNull() ?: 0L
        val title = d["title"]?.takeIf { it.isNotBlank() } ?: "New review"
        val body = d["body"]?.takeIf { it.isNotBlank() } ?: "A customer rated your chat."
        // Reviews use 7600 to 7999. The last argument is 0, so the tap carries no report id.
        showTyped(ctx, store, "review", title, body, REVIEW_ID_BASE + (reviewId % 400).toInt(), 0L)
    }

    private fun showTyped(ctx: Context, store: Store, type: String, title: String, body: String, id: Int, reportId: Long) {
        try {
            ensureChannels(ctx, store)
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val b = NotificationCompat.Builder(ctx, CH_BROADCASTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(teal)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(openAppIntent(ctx, id, 0L, null, type = type, reportId = reportId))
            nm.notify(id, b.build())
        } catch (_: Throwable) {
            postMinimal(ctx, CH_BROADCASTS, title, body, notifId = id)
        }
    }

    /** Show an "update available" notification with an "Update now" action;
     *  both open the app on the "updates" tab. */
    fun showUpdate(ctx: Context, store: Store, d: Map<String, String>) {
        try {
            ensureChannels(ctx, store)
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val versionName = d["version_name"].orEmpty()
            val title = d["title"]?.takeIf { it.isNotBlank() } ?: "Update available"
            val body = d["body"]?.takeIf { it.isNotBlank() }
                ?: if (versionName.isNotEmpty()) "Version $versionName is ready. Tap to update the app." else "A new version is ready. Tap to update."
            // The action uses request code UPDATE_ID + 1, so it keeps a PendingIntent separate
            // from the content tap's UPDATE_ID.
            val b = NotificationCompat.Builder(ctx, CH_UPDATES)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(teal)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(openAppIntent(ctx, UPDATE_ID, 0L, "updates"))
                .addAction(R.drawable.ic_notification, "Update now",
                    openAppIntent(ctx, UPDATE_ID + 1, 0L, "updates"))
            nm.notify(UPDATE_ID, b.build())
        } catch (_: Throwable) {
            val title = d["title"] ?: "Update available"
            val body = d["body"].orEmpty()
            postMinimal(ctx, CH_UPDATES, title, body, notifId = UPDATE_ID)
        }
    }

    /**
     * Post a test notification on the *current* per-tone channel. It is not
     * foreground-suppressed, so it can be fired while looking at the app.
     * Returns false when system-level notifications are blocked, so the
     * caller can route the user to the phone settings instead.
     */
    fun showTest(ctx: Context, store: Store, title: String = "Pelnotix test", body: String = "If you can see and hear this, notifications work on this phone."): Boolean {
        ensureChannels(ctx, store)
        // Channels are created first, then false is returned without posting when notifications
        // are blocked.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return false
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return false
        // messagesChannelId rather than postChannelId is used, so quiet hours never silence the
        // test.
        val b = NotificationCompat.Builder(ctx, messagesChannelId(store))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(teal)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openAppIntent(ctx, TEST_ID, 0L, TAB_HEALTH))
        nm.notify(TEST_ID, b.build())
        return true
    }

    /** A minimal notification (no images, no actions) on the given channel,
     *  or on the current message channel when none is given. */
    fun showFallback(ctx: Context, store: Store, title: String, body: String, channelId: String?) {
        try {
            // The id is 8500 plus the current milliseconds modulo 400, which is 8500 to 8899.
            postMinimal(ctx, channelId ?: postChannelId(store), title, body,
                notifId = 8500 + ((System.currentTimeMillis() % 400).toInt()))
        } catch (_: Throwable) {}   // last resort must never throw
    }

    private fun postMinimal(ctx: Context, channelId: String, title: String, body: String, notifId: Int) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val b = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(teal)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(openAppIntent(ctx, notifId, 0L, null))
        nm.notify(notifId, b.build())
    }

    /** Remaining time budget, capped, or 0 once less than 400 ms are left. */
    private fun budget(deadline: Long, cap: Long): Long {
        val left = deadline - SystemClock.elapsedRealtime()
        // For example, on the rich path the avatar gets min(7_500, 2_500) = 2_500 ms. If it uses
        // all of that, 5_000 ms remain and the image is capped at 4_000. Under 400 ms left returns
        // 0, and fetchBitmap then skips the request entirely.
        return if (left < 400) 0 else minOf(left, cap)
    }

    // ── Avatar / image loading (with a small bitmap cache) ─────────────

    // Cached circle-cropped avatars so repeat messages from the same sender
    // render without a new download.
    private val avatarCache = LruCache<String, Bitmap>(24)

    private fun loadAvatar(ctx: Context, url: String, timeoutMs: Long): Bitmap? {
        // A cached avatar is returned before any timeout check, so it still appears when the
        // budget is already 0. The cache is keyed by URL, and LruCache counts entries here (24
        // bitmaps), not bytes.
        avatarCache.get(url)?.let { return it }
        val raw = fetchBitmap(ctx, url, timeoutMs, maxDim = 192) ?: return null
        val circle = circleCrop(raw)
        avatarCache.put(url, circle)
        return circle
    }

    /** Crop a bitmap to a centred circle. */
    private fun circleCrop(src: Bitmap): Bitmap {
        val size = minOf(src.width, src.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The opaque circle is drawn first; SRC_IN then keeps the source pixels only where that
        // circle is.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Negative offsets centre the longer edge. For example, a 192×128 source gives size 128
        // and is drawn at x = -32.
        canvas.drawBitmap(
            src, ((size - src.width) / 2f), ((size - src.height) / 2f), paint
        )
        return out
    }

    /** Fetch `url` with a call timeout and decode it down-sampled for
     *  [maxDim]. Returns null on failure, on a non-success response or for a
     *  body over 8 MB. Derives the call from the shared OkHttpClient. */
    private fun fetchBitmap(ctx: Context, url: String, timeoutMs: Long, maxDim: Int): Bitmap? {
        if (timeoutMs <= 0) return null
        return try {
            val client = ctx.app.api.client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
            // The callTimeout covers the whole call, including reading the body. `use` is inline,
            // so the `return null` lines below leave fetchBitmap and still close the response.
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                val bytes = body.bytes()
                // 8 * 1024 * 1024 = 8_388_608 bytes; anything larger is not decoded.
                if (bytes.size > 8 * 1024 * 1024) return null
                decodeScaled(bytes, maxDim)
            }
        } catch (_: Exception) {
            null
        }
    }

    /** BitmapFactory decode with a power-of-two inSampleSize that keeps both
     *  edges within twice [maxDim]. */
    private fun decodeScaled(bytes: ByteArray, maxDim: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Halves until both edges fit within 2 * maxDim. For example, 4000×3000 with maxDim 900
        // (limit 1_800) stops at sample 4 and decodes to 1000×750. If the bounds pass can't read
        // the image, outWidth and outHeight stay -1, the loop ends at 1, and the second decode
        // returns null.
        while (bounds.outWidth / sample > maxDim * 2 || bounds.outHeight / sample > maxDim * 2) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        )
    }
}
