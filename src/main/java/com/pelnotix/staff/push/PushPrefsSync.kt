package com.pelnotix.staff.push

import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Pushes the device's notification prefs (+ FCM token) to the backend when prefs change
 *  locally.
 *
 *  Fire-and-forget by design: a prefs edit must never be blocked by, or crash because of, the
 *  network.
 *
 *  1. A debounce coalesces rapid edits into ONE network call `PUSH_PREFS_DEBOUNCE_MS` after the
 *     burst settles, and a shared mutex ensures two payloads are never in flight at once.
 *
 *  2. Never throws: the whole launch is caught defensively, so a failure here must not take
 *     down the call site.
 */
private const val PUSH_PREFS_DEBOUNCE_MS = 1500L

private val pushPrefsMutex = Mutex()
private var pushPrefsJob: Job? = null

/** Debounced push of the current prefs to the backend. Never throws to the caller. */
fun syncDevicePrefs(app: App) {
    try {
        synchronized(pushPrefsLock) {
            // Cancelling restarts the debounce: an older job still in its delay or backoff ends,
            // so only the latest edit's job sends.
            pushPrefsJob?.cancel()
            pushPrefsJob = app.appScope.launch(Dispatchers.IO) {
                pushPrefsRun(app)
            }
        }
    } catch (e: Throwable) {
    }
}

/** Waits out the debounce, then tries up to three times, backing off between attempts. */
private suspend fun pushPrefsRun(app: App) {
    delay(PUSH_PREFS_DEBOUNCE_MS)
    var attempt = 0
    while (attempt < 3) {
        val finished = pushPrefsMutex.withLock {
            // NonCancellable lets a send that has started finish even if a newer edit cancels this
            // job. The mutex makes the newer job's send wait until this one completes.
            withContext(NonCancellable) {
                pushPrefsSendOnce(app)
            }
        }
        if (finished) return
        attempt++
        if (attempt < 3) {
            // Waits 10 s after the first failure and 20 s after the second, so there are at most
            // three sends.
            delay(if (attempt == 1) 10000L else 20000L)
        }
    }
}

/** Returns true when no further attempt is needed (sent, nothing to send, or a client error
 *  that a retry won't fix). */
private suspend fun pushPrefsSendOnce(app: App): Boolean {
    val store = app.store
    val token = store.fcmToken
    // Without a token or a login there is nothing to send, so no retry.
    if (token.isNullOrEmpty() || !store.isLoggedIn) return true
    return try {
        app.api.registerDevice(
            token,
            Notifier.messagesChannelId(store),
            DevicePrefs.from(store),
        )
        store.lastRegisteredAt = System.currentTimeMillis()
        true
    } catch (e: ApiException) {
        // 4xx other than 429 won't succeed on retry.
        e.status in 400 until 500 && e.status != 429
    } catch (e: Exception) {
        // Any other failure is retried.
        false
    }
}

private val pushPrefsLock = Any()
