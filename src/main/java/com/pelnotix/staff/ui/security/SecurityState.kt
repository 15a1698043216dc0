package com.pelnotix.staff.ui.security

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.SystemClock
import android.view.WindowManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.pelnotix.staff.data.Store

/**
 * App-wide security state: whether the app is locked and whether screenshots
 * are blocked, plus the auto-lock bookkeeping across activity stops and starts.
 */
object SecurityState {
    var locked               by mutableStateOf(false)
    var blockScreenshots     by mutableStateOf(false)

    /** elapsedRealtime when the app last stopped; 0 when no stop is pending. */
    private var stoppedAt: Long = 0L

    /**
     * Set while the app itself opens an outside screen. A stop caused by it
     * does not lock the app if the user returns within [EXTERNAL_LAUNCH_GRACE_MS].
     */
    private var externalLaunch = false
    private var stopWasExternal = false

    /** How long a stop caused by an app-opened outside screen is spared from locking. */
    private const val EXTERNAL_LAUNCH_GRACE_MS = 600_000L

    fun init(store: Store) {
        blockScreenshots = store.blockScreenshots
        // Cold start locks whenever app lock is on and a user is signed in; no timeout applies
        // here.
        locked = store.appLockEnabled && store.isLoggedIn
    }

    /**
     * Call right before the app opens an outside screen. The flag survives
     * only until the next resume, so it can shield at most the stop that
     * screen caused — never a later, genuine backgrounding.
     */
    fun markExternalLaunch() { externalLaunch = true }

    /** Call from onStop. Ignores config-change stops (rotation mustn't lock). */
    fun onActivityStopped(changingConfigurations: Boolean) {
        if (changingConfigurations) return
        stoppedAt = SystemClock.elapsedRealtime()
        // Records whether this stop followed markExternalLaunch, so the grace applies only to this
        // stop.
        stopWasExternal = externalLaunch
    }

    /** Call from onStart. Locks the app if it was backgrounded too long. */
    fun onActivityStarted(store: Store) {
        val at = stoppedAt
        if (at == 0L) return            // not a resume from background (e.g. after rotation)
        // Cleared before the checks below so one stop is judged at most once, even when app lock
        // is off.
        stoppedAt = 0L
        // A screen the app opened itself is not the user leaving — but only
        // when it was that screen's own stop we just undid.
        val external = stopWasExternal
        stopWasExternal = false
        if (!store.appLockEnabled || !store.isLoggedIn) return
        // elapsedRealtime counts through deep sleep and ignores wall-clock changes, so the gap is
        // real time away.
        val heldForMs = SystemClock.elapsedRealtime() - at
        // An app-opened screen is spared for up to ten minutes; past that it falls through to the
        // normal timeout.
        if (external && heldForMs < EXTERNAL_LAUNCH_GRACE_MS) return
        // E.g. lockTimeoutSec 30 gives 30 000 ms: away 45 s locks, 20 s does not; 0 locks on every
        // return.
        if (heldForMs >= store.lockTimeoutSec * 1000L) locked = true
    }

    /** Call from onResume: the external-launch shield is spent. */
    fun onActivityResumed() { externalLaunch = false }

    /** User enabled/disabled screenshot blocking — applies the FLAG_SECURE window flag. */
    fun setBlockScreenshots(ctx: Context, store: Store, on: Boolean) {
        store.blockScreenshots = on
        blockScreenshots = on
        findActivity(ctx)?.let { applyScreenshotFlag(it, on) }
    }

    /** Whether the phone has a secure lock screen (PIN, pattern or password). */
    fun deviceSecure(ctx: Context): Boolean = try {
        (ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
    } catch (_: Exception) { false }

    /**
     * Android's own device-credential prompt (PIN/pattern/password), or null
     * when the phone has no secure lock screen.
     */
    fun credentialIntent(ctx: Context, title: String, description: String): Intent? = try {
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (km.isDeviceSecure)
            km.createConfirmDeviceCredentialIntent(title, description)
        else null
    } catch (_: Exception) { null }

    /** Saves the app-lock setting; turning it off also unlocks the app. */
    fun setLockEnabled(store: Store, on: Boolean) {
        store.appLockEnabled = on
        // Enabling does not lock right away; the next timed-out start or cold start does.
        if (!on) locked = false
    }

    fun findActivity(ctx: Context): Activity? {
        var c: Context? = ctx
        // Walks the baseContext chain; an application or other non-Activity context yields null.
        while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
        return null
    }

    /** Sets/clears FLAG_SECURE on the window so screenshots + recents are black. */
    fun applyScreenshotFlag(activity: Activity, block: Boolean) {
        try {
            if (block) activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                                WindowManager.LayoutParams.FLAG_SECURE)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } catch (_: Exception) {}
    }
}
