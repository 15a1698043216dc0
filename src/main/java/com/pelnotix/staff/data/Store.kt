package com.pelnotix.staff.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** SharedPreferences-backed session + local prefs. */
class Store(ctx: Context) {
    /**
     * The application context is used so the store never keeps an Activity alive after it is
     * destroyed.
     */
    private val sp = ctx.applicationContext.getSharedPreferences("pelnotix", Context.MODE_PRIVATE)
    private val _userFlow = MutableStateFlow<User?>(null)
    val userFlow: StateFlow<User?> = _userFlow

    /** Parsed account blob, observable so screens see updates as soon as it is written. */
    private val _accountFlow = MutableStateFlow<AccountInfo?>(null)
    val accountFlow: StateFlow<AccountInfo?> = _accountFlow

    init {
        // Seed both flows from the persisted blobs; unparseable JSON yields null.
        _userFlow.value = (sp.getString("user", null)
            ?.let { runCatching { User.from(JSONObject(it)) }.getOrNull() })
        _accountFlow.value = sp.getString("account_json", null)
            ?.let { runCatching { AccountInfo.from(JSONObject(it)) }.getOrNull() }
    }

    // ---- settings blob -------------------------------------------------------------
    val user: User? get() = userJson?.let { runCatching { User.from(JSONObject(it)) }.getOrNull() }
    /**
     * Falls back to defaults both when nothing is stored and when the stored JSON cannot be
     * parsed, so callers never see null.
     */
    val settings: Settings get() = settingsJson?.let { runCatching { Settings.from(JSONObject(it)) }.getOrNull() }
        ?: Settings.default_()
    val realtimeConfig: RealtimeConfig? get() = realtimeJson?.let { runCatching { RealtimeConfig.from(JSONObject(it)) }.getOrNull() }
    /**
     * Volatile so that a listener installed on one thread is seen by setters running on another.
     */
    @Volatile
    var onPushPrefsChanged: (() -> Unit)? = null
    /**
     * A throwing listener is swallowed so it cannot abort the preference write that triggered it.
     */
    private fun pushPrefsChanged() { onPushPrefsChanged?.let { runCatching { it() } } }

    /** Raw account blob; writing it (null removes it) also refreshes [accountFlow]. */
    var accountJson: String?
        get() = sp.getString("account_json", null)
        set(v) {
            // apply() writes to disk asynchronously, but the flow below is updated at once, so
            // observers see the new value immediately.
            sp.edit().let { if (v == null) it.remove("account_json") else it.putString("account_json", v) }.apply()
            _accountFlow.value = v?.let { runCatching { AccountInfo.from(JSONObject(it)) }.getOrNull() }
        }
    /**
     * Reads the cached flow value instead of parsing the stored JSON on every access.
     */
    val account: AccountInfo? get() = _accountFlow.value
    fun setAccount(a: JSONObject?) { accountJson = a?.toString() }

    /** Last dismissed announcement id, so the banner doesn't return on next launch. */
    var dismissedAnnouncementId: Long
        get() = sp.getLong("dismissed_announcement", 0L)
        set(v) = sp.edit().putLong("dismissed_announcement", v).apply()

    /**
     * Writing null through putString removes the key, which makes isLoggedIn false.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }

    /**
     * The setter re-parses into userFlow, while the user getter parses the stored string again on
     * each read.
     */
    var userJson: String?
        get() = sp.getString("user", null)
        set(v) { sp.edit().putString("user", v).apply(); _userFlow.value = v?.let { runCatching { User.from(JSONObject(it)) }.getOrNull() } }

    var settingsJson: String?
        get() = sp.getString("settings", null); set(v) { sp.edit().putString("settings", v).apply() }
    var realtimeJson: String?
        get() = sp.getString("realtime", null); set(v) { sp.edit().putString("realtime", v).apply() }

    // ---- local-only prefs (null = follow dashboard) -----------------------------------
    var tone: String?
        get() = sp.getString("tone", null); set(v) { sp.edit().putString("tone", v).apply() }
    var soundOn: Boolean
        get() = sp.getBoolean("sound_on", true); set(v) { sp.edit().putBoolean("sound_on", v).apply() }
    var syncCursor: Long
        get() = sp.getLong("sync_cursor", 0L); set(v) { sp.edit().putLong("sync_cursor", v).apply() }

    // ---- push ---------------------------------------------------------------
    var fcmToken: String?
        get() = sp.getString("fcm_token", null); set(v) { sp.edit().putString("fcm_token", v).apply() }
    var lastRegisteredAt: Long
        get() = sp.getLong("last_registered_at", 0L); set(v) { sp.edit().putLong("last_registered_at", v).apply() }
    var lastPushAt: Long
        get() = sp.getLong("last_push_at", 0L); set(v) { sp.edit().putLong("last_push_at", v).apply() }

    // ---- in-app update ------------------------------------------------------
    /** Update version code last dismissed with "Later". */
    var dismissedUpdateCode: Int
        get() = sp.getInt("dismissed_update", 0); set(v) { sp.edit().putInt("dismissed_update", v).apply() }

    // ---- voice calls ---------------------------------------------------------------
    /** Comma-joined call ids this device already surfaced an incoming-call notification for. */
    var callHandledIds: String
        get() = sp.getString("call_handled_ids", null) ?: ""
        set(v) { sp.edit().putString("call_handled_ids", v).apply() }

    // ---- session probes -------------------------------------------------------------
    val isLoggedIn: Boolean get() = !token.isNullOrEmpty()

    /** A human-readable reason the last session ended; null removes it. */
    var lastSignOutReason: String?
        get() = sp.getString("last_sign_out_reason", null)
        set(v) { (if (v == null) sp.edit().remove("last_sign_out_reason") else sp.edit().putString("last_sign_out_reason", v)).apply() }

    // ---- per-conversation push mute -----
    /** One-off migration guard: true once older per-conversation mutes were moved into the
     *  `muted_convs` set. */
    var muteMigrationDone: Boolean
        get() = sp.getBoolean("mute_migration_done", false)
        set(v) { sp.edit().putBoolean("mute_migration_done", v).apply() }

    /** Drop every local per-conversation mute and notify the push-prefs listener. */
    fun clearLocalMutes() {
        // The listener fires even when no mutes were stored.
        sp.edit().remove("muted_convs").apply()
        pushPrefsChanged()
    }

    /** Persisted Chats-inbox filter, so it doesn't reset on every cold launch. */
    var chatFilter: String
        get() = sp.getString("chat_filter", "all") ?: "all"
        set(v) { sp.edit().putString("chat_filter", v).apply() }

    /**
     * An empty or absent value splits to [""] and gives an empty set. Non-numeric entries are
     * dropped and duplicates collapse.
     */
    private fun mutedSet(): Set<Long> =
        (sp.getString("muted_convs", "") ?: "")
            .split(",").mapNotNull { it.trim().toLongOrNull() }.toSet()
    fun isConversationMuted(id: Long): Boolean = id in mutedSet()
    val mutedConversations: Set<Long>
        get() = mutedSet()
    /**
     * The set is written back even when nothing changed, but the listener fires only on a real
     * change. With "3,7", muting 7 again leaves changed false and sends no callback.
     */
    fun setConversationMuted(id: Long, muted: Boolean) {
        val m = mutedSet().toMutableSet()
        val changed = if (muted) m.add(id) else m.remove(id)
        sp.edit().putString("muted_convs", m.joinToString(",")).apply()
        // Toggling a conversation mute changes which threads push, so refresh the server's quiet rules.
        if (changed) pushPrefsChanged()
    }

    // ---- device-local look & feel --------------------------------------------------
    var themeAccent: String
        get() = sp.getString("theme_accent", "teal") ?: "teal"
        set(v) { sp.edit().putString("theme_accent", v).apply() }

    var themeMode: String
        get() = sp.getString("theme_mode", "system") ?: "system"
        set(v) { sp.edit().putString("theme_mode", v).apply() }

    /** Font scale multiplier; 1.0 = unchanged. */
    var fontScale: Float
        get() = sp.getFloat("font_scale", 1.0f)
        set(v) { sp.edit().putFloat("font_scale", v).apply() }

    var chatWallpaper: String
        get() = sp.getString("chat_wallpaper", "dots") ?: "dots"
        set(v) { sp.edit().putString("chat_wallpaper", v).apply() }

    /** Set once onboarding has been finished. */
    var onboardingDone: Boolean
        get() = sp.getBoolean("onboarding_done", false)
        set(v) { sp.edit().putBoolean("onboarding_done", v).apply() }

    // ---- saved login identity -------------------------------------------------------
    var rememberEmail: Boolean
        get() = sp.getBoolean("remember_email", true)
        set(v) { sp.edit().putBoolean("remember_email", v).apply() }
    var savedEmail: String
        get() = sp.getString("saved_email", "") ?: ""
        set(v) { sp.edit().putString("saved_email", v).apply() }

    // ---- app lock + privacy ------------------------------------------------------------
    var appLockEnabled: Boolean get() = sp.getBoolean("app_lock", false); set(v) { sp.edit().putBoolean("app_lock", v).apply() }
    /** Seconds of background time before the app re-locks. */
    var lockTimeoutSec: Int get() = sp.getInt("lock_timeout_sec", 60); set(v) { sp.edit().putInt("lock_timeout_sec", v).apply() }
    var blockScreenshots: Boolean get() = sp.getBoolean("block_screenshots", false); set(v) { sp.edit().putBoolean("block_screenshots", v).apply() }

    // ---- quiet scheduled push -------------------------------------------------------
    /** Changes notify [onPushPrefsChanged] so the server-side quiet rules can be refreshed. */
    var quietOn: Boolean get() = sp.getBoolean("quiet_on", false); set(v) { sp.edit().putBoolean("quiet_on", v).apply(); pushPrefsChanged() }
    /** Minutes of day (defaults: 22:00 = 1320, 07:00 = 420). */
    var quietFrom: Int get() = sp.getInt("quiet_from", 1320); set(v) { sp.edit().putInt("quiet_from", v).apply(); pushPrefsChanged() }
    /**
     * The defaults have from greater than to, so the quiet window runs across midnight. Each
     * setter notifies the listener, even when the value is unchanged.
     */
    var quietTo: Int get() = sp.getInt("quiet_to", 420); set(v) { sp.edit().putInt("quiet_to", v).apply(); pushPrefsChanged() }

    companion object { val TONES = listOf("chime", "pop", "drop", "ding") }
    /**
     * The local tone wins over the dashboard tone. A name outside TONES, such as "bell", falls
     * back to "chime".
     */
    val effectiveTone: String get() { val t = tone ?: settings.tone; return if (t in TONES) t else "chime" }
    /** Sign out = clear session, cached blobs and mutes, but keep per-device prefs. */
    fun clearSession() {
        // Only session data is removed. The FCM token, theme, lock, quiet hours, saved email and
        // dismissed ids survive sign-out. Removing sync_cursor makes the next sync start from 0.
        sp.edit().remove("token").remove("user").remove("settings").remove("realtime").remove("account_json").remove("sync_cursor").remove("muted_convs").apply()
        // The removals bypass the property setters, so both flows are reset here by hand.
        _userFlow.value = null
        _accountFlow.value = null
    }
}
