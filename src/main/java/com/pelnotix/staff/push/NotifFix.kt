package com.pelnotix.staff.push

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.pelnotix.staff.ui.security.SecurityState

/**
 * Opens the real Android settings screens that fix notification problems.
 *
 * Apps cannot change these settings for themselves, so each "Fix" opens the
 * system screen where the user takes one tap. Every launch is marked as an
 * external launch first.
 *
 * Manufacturer screens are tried in order and the whole thing finally falls
 * back to the app's own settings page.
 */
object NotifFix {

    /** Start an intent: mark the external launch, then launch. */
    private fun start(ctx: Context, intent: Intent): Boolean = runCatching {
        // The mark is set before the launch, so it stays set even when the launch then throws and
        // false is returned.
        SecurityState.markExternalLaunch()
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Any throw, such as a missing activity, gives false so the caller can try its next
        // fallback.
        true
    }.getOrDefault(false)

    /** The system "App info" page for Pelnotix Staff. */
    fun appDetails(ctx: Context): Boolean {
        // Every fallback chain in this object ends here. If this launch fails too, the chain
        // returns false.
        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${ctx.packageName}"))
        return start(ctx, i)
    }

    /** Notification settings for the whole app. */
    fun appNotificationSettings(ctx: Context): Boolean {
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        // Fallback order is the app notification screen, then app details.
        return start(ctx, i) || appDetails(ctx)
    }

    /** Settings for one notification channel (sound, importance). */
    fun channelSettings(ctx: Context, channelId: String): Boolean {
        val i = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        // Fallback order is the channel, then app-wide notifications, then app details.
        return start(ctx, i) || appNotificationSettings(ctx)
    }

    /**
     * Ask to leave battery optimisation. Uses the direct system prompt when it
     * opens, otherwise the battery list.
     */
    fun batteryExemption(ctx: Context): Boolean {
        // Tried in order: the direct prompt, then the system battery list, then app details. Each
        // step runs only if the one before it failed.
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${ctx.packageName}"))
        if (start(ctx, direct)) return true
        if (start(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return true
        return appDetails(ctx)
    }

    /** Let the app use background data even under Data Saver. */
    fun backgroundData(ctx: Context): Boolean {
        // If this screen cannot be opened, app details is used instead.
        val i = Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS)
            .setData(Uri.parse("package:${ctx.packageName}"))
        return start(ctx, i) || appDetails(ctx)
    }

    /** System Do Not Disturb and sound settings. */
    fun soundSettings(ctx: Context): Boolean =
        start(ctx, Intent(Settings.ACTION_SOUND_SETTINGS)) || appNotificationSettings(ctx)

    /**
     * The manufacturer's own auto-start / background manager. Candidates are
     * tried in order; if none open, the app's own page is the last resort.
     */
    fun makerSettings(ctx: Context): Boolean {
        // Uses the same detection as NotifCheck, so the check and the fix agree on the maker key.
        val maker = NotifCheck.maker()
        if (maker != null) {
            // Each target is an explicit component. An activity that does not exist on this phone
            // throws inside start, and the next target is tried.
            for ((pkg, cls) in makerTargets(maker.key)) {
                val i = Intent().setComponent(ComponentName(pkg, cls))
                if (start(ctx, i)) return true
            }
        }
        // Reached when the maker is unknown, has no targets, or none of its targets opens.
        return appDetails(ctx)
    }

    /** Known "battery / startup management" activities per maker. */
    private fun makerTargets(key: String): List<Pair<String, String>> = when (key) {
        "xiaomi" -> listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.miui.securitycenter" to "com.miui.powercenter.PowerSettings")
        "oppo" -> listOf(
            "com.coloros.safecenter"
                to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter"
                to "com.coloros.safecenter.startupapp.StartupAppListActivity",
            "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
            "com.oneplus.security"
                to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
        "vivo" -> listOf(
            "com.vivo.permissionmanager"
                to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
        "huawei" -> listOf(
            "com.huawei.systemmanager"
                to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager"
                to "com.huawei.systemmanager.optimize.process.ProtectActivity")
        "samsung" -> listOf(
            "com.samsung.android.lool"
                to "com.samsung.android.sm.battery.ui.BatteryActivity",
            "com.samsung.android.sm_cn"
                to "com.samsung.android.sm.ui.battery.BatteryActivity")
        "transsion" -> listOf(
            "com.transsion.phonemaster"
                to "com.cyin.himgr.autostart.AutoStartActivity",
            "com.transsion.phonemaster"
                to "com.cyin.himgr.MainActivity")
        else -> emptyList()
    }
}
