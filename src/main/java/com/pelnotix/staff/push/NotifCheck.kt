/*
 * Inspects the phone's notification-related state and turns each finding into a CheckResult with
 * an id, a state (OK, WARN, FAIL or INFO), a title, a body and sometimes a fix label and fix kind.
 * Each system-service probe is wrapped in runCatching with a fixed fallback, so an exception or a
 * missing service gives a set answer instead of a crash. The checks are independent of each other.
 * all() runs them in display order and drops the null that fullScreen returns below API 34.
 * problemCount counts FAIL and WARN entries from a fresh run. maker() is shared with NotifFix,
 * which picks manufacturer screens by the returned key.
 */
package com.pelnotix.staff.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.ui.security.SecurityState

/**
 * Notification checks.
 *
 * It reads the real Android settings (permission, channel, DND, battery,
 * background data, manufacturer quirks, Firebase token) and turns each one into
 * a plain [CheckResult]. Everything here is read only; fixes live in [NotifFix].
 */
object NotifCheck {

    /**
     * Each check function tags its result with exactly one of these ids, so callers can tell
     * results apart without matching on the display text.
     */
    const val ID_PERMISSION = "permission"
    const val ID_CHANNEL = "channel"
    const val ID_DND = "dnd"
    const val ID_BATTERY = "battery"
    const val ID_DATA = "data"
    const val ID_FULLSCREEN = "fullscreen"
    const val ID_MAKER = "maker"
    const val ID_FIREBASE = "firebase"

    // ---- Individual checks ----

    fun permission(ctx: Context): CheckResult {
        // If the query throws, the value defaults to true, so a failed read reports OK rather than
        // FAIL.
        val allowed = runCatching {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        }.getOrDefault(true)
        return if (allowed) {
            CheckResult(ID_PERMISSION, CheckState.OK,
                "Notifications are allowed", "Android lets Pelnotix show notifications.")
        } else {
            CheckResult(ID_PERMISSION, CheckState.FAIL,
                "Notifications are blocked",
                "Android blocks every notification from this app, so nothing can ring when the app is closed.",
                fixLabel = "Allow notifications")
        }
    }

    /**
     * Tests run in a fixed order and return on the first problem: missing channel, channel off,
     * importance below default, in-app sound off, then no channel sound. For example, a channel at
     * IMPORTANCE_LOW with soundOn false reports only the silent-importance WARN.
     */
    fun channel(ctx: Context, store: Store): CheckResult {
        // The channel id comes from Notifier.messagesChannelId(store). An exception or a missing
        // service becomes null here and is reported as a missing channel.
        val ch: NotificationChannel? = runCatching {
            ctx.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(Notifier.messagesChannelId(store))
        }.getOrNull()

        // Only this case carries fixKind "create". The later channel results that carry a fix have
        // a label only, apart from the in-app sound case.
        if (ch == null) {
            return CheckResult(ID_CHANNEL, CheckState.FAIL,
                "Message channel is missing",
                "The notification channel for new messages does not exist on this phone yet.",
                fixLabel = "Create it again", fixKind = "create")
        }
        // IMPORTANCE_NONE is below IMPORTANCE_DEFAULT, so this test must come before the next one.
        // Otherwise a switched-off channel would be caught as a mere WARN.
        if (ch.importance == NotificationManager.IMPORTANCE_NONE) {
            return CheckResult(ID_CHANNEL, CheckState.FAIL,
                "Message notifications are switched off",
                "This notification category is turned off in Android settings.",
                fixLabel = "Open channel settings")
        }
        if (ch.importance < NotificationManager.IMPORTANCE_DEFAULT) {
            return CheckResult(ID_CHANNEL, CheckState.WARN,
                "Message notifications are set to silent",
                "Android shows them without a sound or pop-up. Set the importance to High.",
                fixLabel = "Open channel settings")
        }
        // The app setting is checked only after the channel itself passes, so a silent channel is
        // reported ahead of the in-app switch.
        if (!store.soundOn) {
            return CheckResult(ID_CHANNEL, CheckState.WARN,
                "Message sound is off in the app",
                "You turned the sound off under Me. Messages arrive silently.",
                fixLabel = "Turn sound on", fixKind = "sound_on")
        }
        // A null sound URI counts as no sound, even when the channel's importance is high.
        val hasSound = ch.sound != null
        return if (hasSound) {
            CheckResult(ID_CHANNEL, CheckState.OK,
                "Message sound is on", "The message channel is enabled with a sound.",
                fixLabel = "Open channel settings")
        } else {
            CheckResult(ID_CHANNEL, CheckState.WARN,
                "No sound is set for messages",
                "The message channel has no sound. Choose a sound in the channel settings.",
                fixLabel = "Open channel settings")
        }
    }

    fun dnd(ctx: Context): CheckResult {
        // An unreadable filter falls back to INTERRUPTION_FILTER_ALL, which reports OK.
        val filter = runCatching {
            ctx.getSystemService(NotificationManager::class.java)?.currentInterruptionFilter
        }.getOrNull() ?: NotificationManager.INTERRUPTION_FILTER_ALL
        // NONE, ALARMS and PRIORITY count as blocking. Any other value, such as ALL or UNKNOWN, is
        // treated as Do Not Disturb being off.
        val blocking = filter == NotificationManager.INTERRUPTION_FILTER_NONE ||
            filter == NotificationManager.INTERRUPTION_FILTER_ALARMS ||
            filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
        return if (blocking) {
            CheckResult(ID_DND, CheckState.WARN,
                "Do Not Disturb is on",
                "While it is on, Android can hold back sounds and pop-ups from apps.",
                fixLabel = "Open sound settings")
        } else {
            CheckResult(ID_DND, CheckState.OK,
                "Do Not Disturb is off", "Nothing on the phone is muting notifications.")
        }
    }

    fun battery(ctx: Context): CheckResult {
        // A failed query defaults to false here, the opposite of permission(), so an error shows
        // the WARN. A null service makes the cast throw, which also ends up as false.
        val ignoring = runCatching {
            (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(ctx.packageName)
        }.getOrDefault(false)
        return if (ignoring) {
            CheckResult(ID_BATTERY, CheckState.OK,
                "Battery use is unrestricted", "Android will not put the app to sleep.")
        } else {
            CheckResult(ID_BATTERY, CheckState.WARN,
                "Battery saver may delay messages",
                "Allow background use so messages arrive when the app is closed.",
                fixLabel = "Allow background use")
        }
    }

    fun backgroundData(ctx: Context): CheckResult {
        val status = runCatching {
            // An unreadable status falls back to DISABLED, which reports OK.
            ctx.getSystemService(ConnectivityManager::class.java)?.restrictBackgroundStatus
        }.getOrNull() ?: ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED
        // Only ENABLED warns. WHITELISTED, where this app is exempt, and DISABLED both report OK.
        return if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            CheckResult(ID_DATA, CheckState.WARN,
                "Data Saver blocks background data",
                "On mobile data the app cannot receive messages while it is closed. Allow unrestricted data for it.",
                fixLabel = "Open data settings")
        } else {
            CheckResult(ID_DATA, CheckState.OK,
                "Background data is allowed", "The app can use the internet while it is closed.")
        }
    }

    // ---- Manufacturer knowledge ----

    /** Which auto-start / background manager this phone needs, if any. */
    fun maker(): Maker? {
        // Joining manufacturer and brand lets a match in either field count. For example, "Xiaomi"
        // plus "Redmi" gives "xiaomi redmi".
        val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        // Branches are tested top to bottom and the first substring match wins. The first Maker
        // argument is the key that NotifFix.makerTargets switches on, so the keys here must match
        // the keys there.
        return when {
            m.hasAny("xiaomi", "redmi", "poco") -> Maker("xiaomi", "Xiaomi / Redmi / Poco",
                "Turn on Autostart for Pelnotix Staff and set Battery saver to No restrictions. " +
                    "Also lock the app in the recent apps list (long-press its card, tap the lock).")
            // OnePlus and Realme share the "oppo" key, so they get the same list of settings
            // screens.
            m.hasAny("oppo", "realme", "oneplus") -> Maker("oppo", "Oppo / Realme / OnePlus",
                "Allow Auto-start (Startup manager) for Pelnotix Staff and set Battery to Allow " +
                    "background activity. Also lock the app in the recent apps list (long-press " +
                    "its card, tap the lock).")
            m.hasAny("vivo", "iqoo") -> Maker("vivo", "Vivo / iQOO",
                "Allow Autostart and High background power use for Pelnotix Staff. Also lock the " +
                    "app in the recent apps list (long-press its card, tap the lock).")
            m.hasAny("huawei", "honor") -> Maker("huawei", "Huawei / Honor",
                "In App launch, switch Pelnotix Staff to Manage manually and allow Auto-launch, " +
                    "Secondary launch and Run in background. Also lock the app in the recent apps " +
                    "list (long-press its card, tap the lock).")
            // This is the only tip without the advice to lock the app in the recent apps list.
            m.hasAny("samsung") -> Maker("samsung", "Samsung",
                "In Battery, remove Pelnotix Staff from Sleeping apps and Deep sleeping apps, " +
                    "and set it to Unrestricted.")
            m.hasAny("tecno", "infinix", "itel", "transsion") -> Maker("transsion",
                "Tecno / Infinix / Itel",
                "In Phone Master or Settings, allow Autostart for Pelnotix Staff and set Battery " +
                    "to No restrictions. Also lock the app in the recent apps list (long-press its " +
                    "card, tap the lock).")
            else -> null
        }
    }

    /**
     * True when any needle is a substring of the receiver. With no needles it returns false.
     */
    private fun String.hasAny(vararg needles: String) = needles.any { this.contains(it) }

    /**
     * Both outcomes are INFO, so this row never adds to problemCount.
     */
    fun makerCheck(): CheckResult {
        // When no manufacturer matches, a general swipe-away warning is returned instead of a
        // maker-specific tip.
        val m = maker() ?: return CheckResult(ID_MAKER, CheckState.INFO,
            "Do not swipe the app away",
            "On many phones, swiping the app out of the recent apps list stops notifications " +
                "until you open it again. Lock it there if your phone offers that.",
            fixLabel = "Open app settings")
        return CheckResult(ID_MAKER, CheckState.INFO,
            "${m.label} phones close apps in the background",
            "${m.tip} The app cannot detect this setting, so please check it once.",
            fixLabel = "Open auto-start settings")
    }

    // ---- Firebase ----

    fun firebase(ctx: Context, store: Store): CheckResult {
        val token = store.fcmToken
        // Availability is checked before the token, so a build without Firebase reports FAIL
        // whatever token is stored. That result has no fix label.
        if (!Push.isAvailable(ctx)) {
            return CheckResult(ID_FIREBASE, CheckState.FAIL,
                "Push is not set up in this app",
                "This app was built without its Firebase file, so the phone can never receive " +
                    "notifications while closed. Ask your admin to rebuild the app with google-services.json.")
        }
        // A null token and an empty token both count as not registered.
        if (token.isNullOrEmpty()) {
            return CheckResult(ID_FIREBASE, CheckState.FAIL,
                "This phone has no push token yet",
                "Google has not given this phone a notification token. Check the internet and " +
                    "Google Play services, then register again.",
                fixLabel = "Register this phone again", fixKind = "register")
        }
        // Only the last six characters are shown. A shorter token is shown whole, because takeLast
        // returns the entire string.
        return CheckResult(ID_FIREBASE, CheckState.OK,
            "This phone is registered for push",
            "Push token ends with ${token.takeLast(6)}.",
            fixLabel = "Register this phone again", fixKind = "register")
    }

    // ---- Android 14+ full-screen call permission ----

    fun fullScreen(ctx: Context): CheckResult? {
        // Returning null rather than OK keeps this row out of the list, because all() builds it
        // with listOfNotNull.
        if (Build.VERSION.SDK_INT < 34) return null  // the permission does not exist below 14
        // A null service and a thrown exception both count as allowed, giving OK.
        val allowed = runCatching {
            ctx.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() ?: true
        }.getOrDefault(true)
        return if (allowed) {
            CheckResult(ID_FULLSCREEN, CheckState.OK,
                "Full-screen calls are allowed", "Incoming calls open on the whole screen, also on the lock screen.")
        } else {
            CheckResult(ID_FULLSCREEN, CheckState.WARN,
                "Full-screen calls are off",
                "Incoming calls only show as a small pop-up. Allow full-screen notifications for this app.",
                fixLabel = "Fix")
        }
    }

    /**
     * Opens the full-screen-intent settings screen for this package. If startActivity throws, the
     * result comes from NotifFix.appDetails instead.
     */
    fun openFullScreenSettings(ctx: Context): Boolean {
        val uri = Uri.parse("package:${ctx.packageName}")
        return runCatching {
            // The action is given as a string literal and paired with a package: URI, so the
            // screen opens for this app.
            val i = Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", uri)
            // The launch is marked before startActivity, the same order NotifFix.start uses. If
            // the launch then throws, the mark has already been set.
            SecurityState.markExternalLaunch()
            // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-activity context. The
            // trailing true becomes the result on success.
            ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        }.getOrElse { NotifFix.appDetails(ctx) }
    }

    /** Every check, in display order. */
    fun all(ctx: Context, store: Store): List<CheckResult> = listOfNotNull(
        permission(ctx),
        channel(ctx, store),
        // Only a problem on 14+; null below that, so it simply does not appear.
        fullScreen(ctx),
        dnd(ctx),
        battery(ctx),
        backgroundData(ctx),
        makerCheck(),
        firebase(ctx, store)
    )

    /** Counts the results that are FAIL or WARN. */
    fun problemCount(ctx: Context, store: Store): Int =
        all(ctx, store).count { it.state == CheckState.FAIL || it.state == CheckState.WARN }
}
