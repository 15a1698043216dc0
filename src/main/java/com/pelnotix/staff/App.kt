package com.pelnotix.staff

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import com.pelnotix.staff.data.Api
import com.pelnotix.staff.data.Realtime
import com.pelnotix.staff.data.SessionGuard
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.media.VoicePlayer
import com.pelnotix.staff.push.Notifier
import com.pelnotix.staff.push.syncDevicePrefs
import com.pelnotix.staff.ui.security.SecurityState
import com.pelnotix.staff.ui.theme.ThemeState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-lifetime wiring: owns the singletons (storage, API, realtime) and exposes app-wide events. Realtime is
 * foreground-gated — started when the first activity starts, stopped when the last one stops.
 */
class App : Application() {
  lateinit var store: Store
    private set
  lateinit var api: Api
    private set
  lateinit var realtime: Realtime
    private set
  lateinit var voicePlayer: VoicePlayer
    private set

  /** Process-lifetime scope for app-wide work. */
  val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  /** Emitted once a sign-out has been confirmed. */
  val sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

  /** Gate codes reported by [Api]; each hit also triggers an [Api.me] refresh (see [onGateHit]). */
  val gateEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)

  /** Single-flight guard and cooldown stamp for gate-triggered refreshes. */
  private val gateRefreshRunning = AtomicBoolean(false)
  @Volatile private var lastGateRefreshNanos: Long = 0L

  @Volatile var openConversationId: Long = 0
  @Volatile var openGroupId: Long = 0

  /** Read-receipt events, for screens that refresh on them. */
  val readEvents = MutableSharedFlow<Long>(extraBufferCapacity = 16)

  /** Time of the last test push; 0 until one arrives. */
  val lastTestPush = MutableStateFlow(0L)

  /** Number of started activities; drives [isForeground] and the realtime connection. */
  @Volatile private var startedActivities: Int = 0

  val isForeground: Boolean
    get() = startedActivities > 0

  override fun onCreate() {
    super.onCreate()
    // Everything below takes the store, so it must exist first.
    store = Store(this)
    // Load the theme before anything reads a color.
    ThemeState.load(store, (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    // Fresh-install theme defaults, applied after load().
    ThemeState.applyFreshInstallDefaults(this)
    SecurityState.init(store) // rehydrate before any route is composed
    api = Api(store) { code -> SessionGuard.suspect(this, code) }
    api.onGate = { code -> onGateHit(code) }
    realtime = Realtime(api, store, appScope)
    voicePlayer = VoicePlayer(this)

    // Channels exist before any notification can be posted.
    Notifier.ensureChannels(this, store)

    // Re-sync device notification prefs whenever they change.
    store.onPushPrefsChanged = { syncDevicePrefs(this@App) }

    registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
      override fun onActivityStarted(activity: Activity) {
        // The prefix increment means only the 0→1 transition starts realtime. During an activity
        // hand-off the next activity starts before the previous one stops, so the connection stays
        // up.
        if (++startedActivities == 1) realtime.start()
      }
      override fun onActivityStopped(activity: Activity) {
        // Clamped so a start/stop imbalance never drives the counter negative.
        if (--startedActivities < 0) startedActivities = 0
        // This is reached on every stop, but it acts only when no started activity remains.
        if (startedActivities == 0) realtime.stop()
      }
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
      override fun onActivityResumed(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    })
  }

  /**
   * Tears the session down once a sign-out is confirmed: record the reason, drop the session, stop realtime and
   * emit [sessionExpired].
   */
  fun signOutConfirmed(code: String) {
    // The reason is recorded before the session is cleared. The event goes out last, so collectors
    // see a cleared session and stopped realtime.
    store.lastSignOutReason = code
    store.clearSession()
    realtime.stop()
    // With no replay, an emission is lost if nothing is collecting at that moment.
    sessionExpired.tryEmit(Unit)
  }

  /**
   * Emits the gate code, then refreshes via [Api.me] — single-flight, at most once per [GATE_REFRESH_GAP_NANOS].
   * Refresh failures are ignored.
   */
  private fun onGateHit(code: String) {
    // With a buffer of 4, a code is dropped if slow collectors leave the buffer full.
    gateEvents.tryEmit(code)
    val now = System.nanoTime()
    // A zero stamp means no refresh has run yet. Example: a refresh starts at t; a hit at t+2 s is
    // skipped, and one at t+3 s may refresh again. The gate code above is emitted either way.
    if (lastGateRefreshNanos != 0L && now - lastGateRefreshNanos < GATE_REFRESH_GAP_NANOS) return
    // This is checked after the cooldown, so a hit past the cooldown is still dropped while an
    // earlier refresh is running.
    if (!gateRefreshRunning.compareAndSet(false, true)) return
    // The stamp is set only by the caller that won the flag, and it marks when the refresh
    // started, not when it ended.
    lastGateRefreshNanos = now
    appScope.launch {
      try {
        api.me()
      } catch (_: Exception) {
      } finally {
        gateRefreshRunning.set(false)
      }
    }
  }

  /** Call after a successful login / startup bootstrap: open the socket iff the app is already in the foreground. */
  fun onLoggedIn() {
    // When the app is in the background, the start happens later, on the next 0→1 activity start.
    if (isForeground) realtime.start()
  }

  /** Call on logout: unlock, stop realtime and voice playback, clear notifications. */
  fun onLoggedOut() {
    SecurityState.locked = false // the next sign-in must not land on the lock overlay
    realtime.stop()
    voicePlayer.stop()
    com.pelnotix.staff.push.Notifier.cancelAll(this)
  }

  companion object {
    // Cooldown between gate-triggered refreshes (3 s).
    private const val GATE_REFRESH_GAP_NANOS = 3_000_000_000L
  }
}
