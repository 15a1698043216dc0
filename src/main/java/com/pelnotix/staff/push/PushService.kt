package com.pelnotix.staff.push

import com.pelnotix.staff.call.CallNotifier
import com.pelnotix.staff.getApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Firebase Cloud Messaging service.
 *
 * onCreate: ensure channels exist so the first push isn't silent.
 * onMessageReceived: show a notification for every relevant event type.
 * onNewToken: store the token locally, then register it with the server
 *   together with the messages channel this phone is using.
 *
 * Title and body are read from the data payload first and fall back to the
 * top-level "notification" block if one is present.
 *
 * Nothing in onMessageReceived may throw: the whole body sits inside one
 * try(Throwable), and the catch fires a last-ditch generic notification.
 */
class PushService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        try {
            val app = applicationContext.getApp()
            Notifier.ensureChannels(this, app.store)
        } catch (t: Throwable) {
            // retried in onMessageReceived
        }
    }

    override fun onNewToken(token: String) {
        val app = applicationContext.getApp()
        // Make sure the channels exist before registering the messages channel.
        try {
            // A channel failure here must not stop the token from being stored.
            Notifier.ensureChannels(this, app.store)
        } catch (t: Throwable) {
            // retried in onMessageReceived
        }
        // Stored before the login check, so a token that arrives while signed out is still kept
        // locally.
        app.store.fcmToken = token
        if (app.store.isLoggedIn) {
            // Runs off the main thread because registerDevice is a network call.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Send the current messages channel id and the device's
                    // notification preferences along with the token.
                    app.api.registerDevice(
                        token,
                        Notifier.messagesChannelId(app.store),
                        DevicePrefs.from(app.store)
                    )
                    // Set only after registerDevice returns without throwing, so a failed attempt
                    // leaves the previous timestamp.
                    app.store.lastRegisteredAt = System.currentTimeMillis()
                } catch (_: Exception) {
                    // best-effort registration
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data

        // Prefer data-payload title/body; fall back to the notification block.
        val title = data["title"]?.takeIf { it.isNotBlank() } ?: message.notification?.title.orEmpty()
        val body = data["body"]?.takeIf { it.isNotBlank() } ?: message.notification?.body.orEmpty()

        try {
            val app = applicationContext.getApp()

            // The whole handler body is one try(Throwable) so a failure still
            // ends in a visible notification from the catch below.
            try {
                if (!app.store.isLoggedIn) {
                    // This return leaves onMessageReceived entirely and is not caught, so
                    // signed-out devices never get the fallback either.
                    return // not signed in: show nothing
                }

                // Recreate missing channels on every push before posting.
                Notifier.ensureChannels(this, app.store)

                val type = data["type"]
                if (type == "message") {
                    Notifier.showMessage(this, app.store, data)
                } else if (type == "group_message") {
                    Notifier.showGroupMessage(this, app.store, data)
                } else if (type == "group_added") {
                    Notifier.showGroupAdded(this, app.store, data)
                } else if (type == "group_join_request") {
                    Notifier.showJoinRequest(this, app.store, data)
                } else if (type == "broadcast" || type == "announcement") {
                    Notifier.showBroadcast(this, app.store, data)
                } else if (type == "update") {
                    Notifier.showUpdate(this, app.store, data)
                } else if (type == "report") {
                    Notifier.showReport(this, app.store, data)
                } else if (type == "review") {
                    Notifier.showReview(this, app.store, data)
                } else if (type != null && Notifier.V3_TYPES.contains(type)) {
                    // v3 types: show the notification, and for account-change
                    // types also refresh the profile.
                    Notifier.showV3(this, app.store, data)
                    // Called for every v3 type; it returns at once unless the type is one of the
                    // three account-change types.
                    v3RefreshAccount(type)
                } else if (type == "call_incoming") {
                    CallNotifier.showIncoming(this, app.store, data)
                } else if (type == "call_end") {
                    CallNotifier.onCallEnd(this, data)
                } else if (type == "call_missed") {
                    CallNotifier.showMissed(this, app.store, data)
                } else if (type == "test") {
                    // Stamp the receive time, then show the test notification.
                    app.store.lastPushAt = System.currentTimeMillis()
                    // Blank title or body get these defaults, so a test push is always visible.
                    Notifier.showTest(
                        this,
                        app.store,
                        title.ifBlank { "Pelnotix test" },
                        body.ifBlank { "Push notifications work on this phone." }
                    )
                    // Let open in-app screens observe the arrival.
                    app.lastTestPush.value = System.currentTimeMillis()
                } else if (title.isNotBlank() || body.isNotBlank()) {
                    // Unknown type with payload: still render it visibly.
                    Notifier.showFallback(
                        this,
                        app.store,
                        title.ifBlank { "Pelnotix" },
                        body,
                        null
                    )
                }
                // A fully empty payload of an unknown type renders nothing.
            } catch (t: Throwable) {
                // The handler threw: show one generic notification instead,
                // unless it is a test push or has no title and body.
                val typeX = data["type"]
                val app = applicationContext.getApp()
                // Only direct and group chat pushes are suppressed while the app is in the
                // foreground.
                val genericChat = typeX == "message" || typeX == "group_message"
                // Chat pushes are skipped while the app is in the foreground.
                if (app.store.isLoggedIn && typeX != "test"
                    && (title.isNotBlank() || body.isNotBlank())
                    && !(genericChat && app.isForeground)
                ) {
                    // Muted conversations stay muted here too.
                    val muted = typeX == "message" && (data["conversation_id"]?.toLongOrNull() ?: 0L)
                        .let { it > 0 && app.store.isConversationMuted(it) }
                    if (!muted) {
                        Notifier.showFallback(
                            this,
                            app.store,
                            title.ifBlank { "New message" },
                            body,
                            null
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            // Even the fallback threw: swallowed, not crashed.
        }
    }

    /**
     * Account-change pushes (approval / subscription events) trigger a
     * best-effort profile refetch on the app scope.
     */
    private fun v3RefreshAccount(type: String) {
        if (type != "staff_approved" && type != "subscription_approved" &&
            type != "subscription_expired") return
        try {
            val app = applicationContext.getApp()
            // Launched on the app scope rather than inside this service, and not awaited; the push
            // handler returns before the refetch finishes.
            app.appScope.launch {
                // The result of me() is not used here, and only Exception is caught.
                try { app.api.me() } catch (_: Exception) { }
            }
        } catch (t: Throwable) {
            // best-effort
        }
    }
}
