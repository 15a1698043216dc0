package com.pelnotix.staff.push

import android.content.Context
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.getApp
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// Company order alerts over Firebase Cloud Messaging.
//
// A build may lack a Firebase setup, so every entry point checks
// isAvailable() before touching Firebase.
object Push {

    // FirebaseApp stores itself when it initializes, so a non-empty app list
    // means Firebase is usable in this build.
    fun isAvailable(ctx: Context): Boolean = try {
        FirebaseApp.getApps(ctx.applicationContext).isNotEmpty()
    } catch (_: Throwable) {
        false
    }

    /**
     * Waits at most 15 s for the token and yields null on timeout, on a failed task, or if
     * getInstance throws. The isActive checks stop a late listener from resuming a coroutine the
     * timeout already cancelled.
     */
    private suspend fun fetchToken(): String? = withTimeoutOrNull(15_000) {
        suspendCancellableCoroutine { cont ->
            try {
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener { task ->
                        if (cont.isActive) cont.resume(if (task.isSuccessful) task.result else null)
                    }
            } catch (_: Throwable) {
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    // Registers this install's push token against the logged-in staff account.
    // Returns null on success, otherwise a message suitable for showing to the
    // person. One attempt per call; the caller owns the retry.
    suspend fun register(ctx: Context): String? {
        val app = getApp(ctx.applicationContext)
        if (!isAvailable(ctx)) {
            return "This app build has no Firebase setup, so push cannot work."
        }
        val token = fetchToken()
            ?: app.store.fcmToken
        if (token.isNullOrEmpty()) {
            return "Google did not give this phone a notification token. " +
                "Check the internet connection and Google Play services."
        }

        app.store.fcmToken = token
        // Nothing to register against yet. Keep the token; register on login.
        if (!app.store.isLoggedIn) return null

        // The messages channel is sent along with the token, so make sure it exists.
        Notifier.ensureChannels(ctx.applicationContext, app.store)

        try {
            app.api.registerDevice(
                token,
                Notifier.messagesChannelId(app.store),
                DevicePrefs.from(app.store),
            )
            app.store.lastRegisteredAt = System.currentTimeMillis()
            return null
        } catch (e: ApiException) {
            // Status 0 is treated as no connection rather than a server answer.
            return if (e.status == 0) {
                "No connection. Check the internet and try again."
            } else {
                e.message
            }
        } catch (e: Exception) {
            return "Could not reach the server."
        }
    }

    // Registers the current token for whatever staff is logged in right now.
    // Up to three attempts in the background, waiting 10 s and then 20 s
    // between them; stops at the first success.
    fun registerCurrentToken(ctx: Context) {
        val app = ctx.applicationContext
        if (!isAvailable(app)) return
        CoroutineScope(Dispatchers.IO).launch {
            repeat(3) { attempt ->
                val err = try {
                    // Anything thrown counts as a failed attempt so the remaining retries still
                    // run.
                    register(app)
                } catch (_: Exception) {
                    "error"
                }
                if (err == null) return@launch
                // Waits 10 s after the first failure and 20 s after the second. The third attempt
                // is never followed by a wait.
                if (attempt < 2) delay(10_000L * (attempt + 1))
            }
        }
    }

    // The channel travels with the token, so a channel change is sent to the
    // server by registering again.
    fun updateChannel(ctx: Context) = registerCurrentToken(ctx)

    suspend fun unregister(ctx: Context) {
        val app = getApp(ctx.applicationContext)
        // With no stored token there is nothing to remove. Errors from the server call reach the
        // caller.
        val token = app.store.fcmToken ?: return
        app.api.unregisterDevice(token)
    }
}
