/*
 * Assembles a plain-text diagnostics report, one line per setting, from the app's store, realtime
 * connection, push helper and theme state. Only the server check leaves the calling coroutine,
 * moving to the IO dispatcher for one HTTP request. The notification, battery and reachability
 * probes catch exceptions and turn them into "no" or an error label. Stored timestamps pass
 * through ago, which turns epoch milliseconds into relative wording.
 */
package com.pelnotix.staff.ui.me

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import com.pelnotix.staff.App
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.push.Push
import com.pelnotix.staff.ui.theme.ThemeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** Builds the "copy diagnostics" report — a plain-text snapshot of permissions, battery rules,
 *  registration recency, realtime state, and reachability. Contains no tokens or secrets, only
 *  states and timestamps. */
object MeDiagnostics {
    /**
     * Suspends until the reachability request finishes or hits its 8-second cap; trimEnd drops the
     * newline left by the final appendLine.
     */
    suspend fun build(app: App): String {
        val store = app.store
        val now = System.currentTimeMillis()
        return buildString {
            appendLine("Pelnotix Staff diagnostics")
            appendLine("App: 3.3.9 (build 9)")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Role: ${if (store.user?.isOwner == true) "owner" else "staff"}")
            appendLine("Notifications allowed: ${yesNo(notificationsOn(app))}")
            appendLine("Battery unrestricted: ${yesNo(batteryFree(app))}")
            appendLine("Google Play services: ${if (Push.isAvailable(app)) "available" else "missing or outdated"}")
            appendLine("Push token on this phone: ${if (store.fcmToken.isNullOrEmpty()) "none yet" else "yes"}")
            appendLine("Push token registered with the server: ${ago(store.lastRegisteredAt, now, "not yet")}")
            appendLine("Last test push received: ${ago(store.lastPushAt, now, "never")}")
            appendLine("Realtime connection: ${if (app.realtime.connected.value) "connected" else "not connected"}")
            appendLine("Server: ${reachability(app)}")
            appendLine("Quiet hours: ${if (store.quietOn) "on" else "off"}")
            appendLine("Chats muted on this phone: ${store.mutedConversations.size}")
            appendLine("App lock: ${if (store.appLockEnabled) "on" else "off"}")
            appendLine("Theme: ${ThemeState.mode}, ${ThemeState.accent}, text size ${ThemeState.fontScale}")
        }.trimEnd()
    }

    private fun yesNo(v: Boolean) = if (v) "yes" else "no"

    private fun notificationsOn(ctx: Context): Boolean =
        try {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        } catch (e: Exception) {
            false
        }

    private fun batteryFree(ctx: Context): Boolean =
        try {
            // A failed cast or missing service throws, which the catch turns into false.
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        } catch (e: Exception) {
            false
        }

    private fun ago(
        at: Long,
        now: Long,
        never: String,
    ): String {
        // Zero or negative means the event never happened, so the caller's wording is shown
        // instead.
        if (at <= 0) return never
        // Integer division truncates, and a timestamp ahead of now gives a negative count that
        // reads as "just now". For example, 150 minutes is under 2880 and gives "2 h ago", while
        // 3000 minutes gives 3000 / 1440 = 2 and "2 days ago".
        val mins = (now - at) / 60_000
        return when {
            mins < 1 -> "just now"
            mins < 120 -> "$mins min ago"
            mins < 60 * 48 -> "${mins / 60} h ago"
            else -> "${mins / (60 * 24)} days ago"
        }
    }

    /** GET the public website — proves the phone can reach it at all. */
    private suspend fun reachability(app: App): String =
        withContext(Dispatchers.IO) {
            try {
                // Derived from the API client so its other settings carry over, with only a
                // timeout on the whole call added.
                val client =
                    app.api.client
                        .newBuilder()
                        .callTimeout(8, TimeUnit.SECONDS)
                        .build()
                // Any HTTP status, even an error code, counts as reachable; only a thrown
                // exception reports NOT reachable, and use closes the response.
                client.newCall(Request.Builder().url(Links.website).get().build()).execute().use {
                    "reachable (HTTP ${it.code})"
                }
            } catch (e: Exception) {
                "NOT reachable (${e.javaClass.simpleName.ifBlank { "error" }})"
            }
        }
}
