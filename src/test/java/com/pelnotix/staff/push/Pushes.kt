package com.pelnotix.staff.push

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.pelnotix.staff.App
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

// The tests' stand-in for Firebase: it hands PushService a new token or a data message, as the
// Firebase library would, and reads what the app posted.

/** Runs the main looper between tries of [cond] until it holds, for at most 30 s. */
internal fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Firebase gives this phone [token]; waits until the app registered it with the server. */
internal fun newToken(app: App, token: String) {
    Robolectric.setupService(PushService::class.java).onNewToken(token)
    waitFor("device registration") { app.store.lastRegisteredAt > 0 }
}

/** Firebase delivers a data message. */
internal fun deliver(data: Map<String, String>) =
    Robolectric.setupService(PushService::class.java)
        .onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build())

/** The newest data map of [type] that the stand-in pushed to [token]. */
internal fun pushed(server: StubServer, token: String, type: String): Map<String, String> {
    var found: Map<String, String>? = null
    waitFor("a $type push") {
        found = server.pushes().lastOrNull { it.first == token && it.second["type"] == type }?.second
        found != null
    }
    return found!!
}

internal fun posted(app: App): List<Notification> =
    app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.notification }

internal val Notification.title: String? get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
internal val Notification.text: String? get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
internal val Notification.style: NotificationCompat.MessagingStyle?
    get() = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(this)
