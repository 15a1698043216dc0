/*
 * Holds the owner-settings editing screen's state as Compose-observable fields and talks to
 * `app.api` through two launched coroutines. `load` fetches the settings and stores the same
 * converted value as both `original` and `draft`. Every editor then replaces `draft` through
 * `edit`. `save` passes both values to `ownerBuildPatch`, which validates and diffs them, and
 * sends only the changed keys. The server's reply then becomes the new `original` and `draft`, and
 * short status messages go out through the `toasts` flow.
 */
package com.pelnotix.staff.ui.owner

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.DayHours
import com.pelnotix.staff.data.ownerSettings
import com.pelnotix.staff.data.updateOwnerSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import com.pelnotix.staff.data.OwnerSettings
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Owner Settings. One OwnerSettingsDraft edited wholesale; save diffs
 * draft vs the loaded original into a patch and writes only that.
 */
class OwnerSettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast to `App` gives access to `app.api`, which `load` and `save` both call.
     */
    private val app = getApplication<App>()

    var loading by mutableStateOf(true)
        private set
    var loadError by mutableStateOf<String?>(null)
        private set

    /** Loaded values, drags/typing edit `draft`; save diffs the two. */
    var draft by mutableStateOf<OwnerSettingsDraft?>(null)
        private set
    var original by mutableStateOf<OwnerSettingsDraft?>(null)
        private set

    var saving by mutableStateOf(false)
        private set
    /** Field-scoped inline errors keyed by owner field name. */
    var fieldErrors by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var saveError by mutableStateOf<String?>(null)
        private set

    /**
     * `tryEmit` never suspends, and up to four messages can wait for slow collectors. Replay is
     * zero, so a message emitted while nothing is collecting is dropped.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    init {
        load()
    }

    /**
     * If loading fails, `original` and `draft` keep their previous values (null on the first
     * load), so the editors stay disabled until a retry succeeds.
     */
    fun load() {
        loading = true
        loadError = null
        viewModelScope.launch {
            try {
                val loaded = OwnerSettingsDraft.from(app.api.ownerSettings())
                // Both fields hold the same value, so `hasChanges` reports false until an editor
                // replaces `draft`.
                original = loaded
                draft = loaded
                fieldErrors = emptyMap()
                saveError = null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the view model does not surface as a
                // load error.
                throw e
            } catch (e: Exception) {
                loadError = ownerMessage(e, "Could not load the settings. Check your connection.")
            } finally {
                loading = false
            }
        }
    }

    /** One mutation path for every editor; draft is null only mid-load. */
    fun edit(block: (OwnerSettingsDraft) -> OwnerSettingsDraft) {
        // Edits that arrive before the first successful load are silently ignored.
        val d = draft ?: return
        draft = block(d)
    }

    /** Replaces one starter, cut to 40 characters. */
    fun setStarter(index: Int, text: String) {
        edit { d ->
            if (index >= 0 && index < d.starters.size) {
                val list = d.starters.toMutableList()
                // For example, a 50-character entry keeps only its first 40 characters.
                list[index] = text.take(40)
                d.copy(starters = list)
            } else {
                d
            }
        }
    }

    /** Appends an empty starter, up to six. */
    fun addStarter() {
        // Blank entries may sit in the draft, but `ownerCleanStarters` strips them before diffing,
        // so adding a blank starter alone produces no patch.
        edit { d ->
            if (d.starters.size >= 6) d else d.copy(starters = d.starters + "")
        }
    }

    fun removeStarter(index: Int) {
        edit { d ->
            if (index >= 0 && index < d.starters.size) {
                val list = d.starters.toMutableList()
                list.removeAt(index)
                d.copy(starters = list)
            } else {
                d
            }
        }
    }

    /**
     * Uses the same bounds rule as `setStarter`, so a bad index leaves `days` untouched.
     */
    fun setDay(index: Int, day: DayHours) {
        edit { d ->
            if (index >= 0 && index < d.days.size) {
                val list = d.days.toMutableList()
                list[index] = day
                d.copy(days = list)
            } else {
                d
            }
        }
    }

    // ----- Save model: patch the diff, field errors back to the editors -----

    fun hasChanges(): Boolean {
        val o = original ?: return false
        val d = draft ?: return false
        val patch = ownerBuildPatch(o, d)
        // Invalid edits are left out of `json` but kept in `errors`, so counting errors too makes
        // an edit that fails validation still register as a change.
        return patch.json.length() > 0 || patch.errors.isNotEmpty()
    }

    fun discard() {
        // Draft and original become the same value again, and all error state is cleared.
        draft = original
        fieldErrors = emptyMap()
        saveError = null
    }

    fun save() {
        // This guard blocks a second request while one is in flight.
        if (saving) return
        val o = original ?: return
        val d = draft ?: return
        val patch = ownerBuildPatch(o, d)
        // This replaces the whole map, so errors from an earlier attempt on fields that are now
        // valid disappear.
        fieldErrors = patch.errors
        saveError = null
        if (patch.errors.isNotEmpty()) {
            saveError = "Please fix the marked fields."
            return
        }
        if (patch.json.length() == 0) {
            _toasts.tryEmit("Nothing to save")
            return
        }
        saving = true
        viewModelScope.launch {
            try {
                // The server's response, not the local draft, becomes the new baseline, so any
                // normalisation done by the server shows up in the editors.
                val saved = OwnerSettingsDraft.from(app.api.updateOwnerSettings(patch.json))
                original = saved
                draft = saved
                fieldErrors = emptyMap()
                _toasts.tryEmit("Settings saved")
                // Refresh the current user; a failure here does not fail the save.
                try {
                    // The result is discarded; only the call itself is made.
                    app.api.me()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Unit
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The draft is kept on failure, so the owner can correct the fields and save
                // again.
                fieldErrors = ownerFieldErrors(e)
                saveError = ownerMessage(e, "Could not save. Check your connection.")
            } finally {
                saving = false
            }
        }
    }

}

/** Clean a starters list: trim, drop empties, drop duplicates. */
private fun ownerCleanStarters(list: List<String>): List<String> {
    // Order of first appearance is kept, and matching is exact and case-sensitive; for example, ["
    // Hi ", "Hi", "", "hi"] becomes ["Hi", "hi"].
    val out = ArrayList<String>()
    for (raw in list) {
        val s = raw.trim()
        if (s.isNotEmpty() && s !in out) out.add(s)
    }
    return out
}

/**
 * Build an owner-settings patch: a JSON object carrying ONLY the subsections
 * that actually changed versus [original].
 * Each changed field is also validated inline; fields that fail validation are
 * EXCLUDED from the diff and reported in [OwnerSettingsPatch.errors] instead of
 * being sent.
 */
internal fun ownerBuildPatch(original: OwnerSettingsDraft, draft: OwnerSettingsDraft): OwnerSettingsPatch {
    val patch = JSONObject()
    val errors = HashMap<String, String>()

    // ── business ──
    val bn = draft.businessName.trim()
    // Only the draft is trimmed, so changing "Cafe" to "Cafe " counts as no change. A blank name
    // is reported and not sent.
    if (bn != original.businessName) {
        if (bn.isEmpty()) errors["business_name"] = "Enter your business name."
        else patch.put("business_name", bn)
    }

    val dw = draft.defaultWelcome.trim()
    if (dw != original.defaultWelcome) {
        if (dw.isEmpty()) errors["default_welcome"] = "Write a welcome message for new guests."
        else patch.put("default_welcome", dw)
    }

    val starters = ownerCleanStarters(draft.starters)
    val originalStarters = original.starters
    // Cleaned draft starters are compared with the original list as stored, so reordering the
    // starters also counts as a change.
    if (starters != originalStarters) {
        if (starters.size > 6) errors["default_starters"] = "Use at most 6 starters."
        else patch.put("default_starters", JSONArray().also { a -> starters.forEach { a.put(it) } })
    }

    val am = draft.awayMessage.trim()
    if (am != original.awayMessage) {
        if (am.isEmpty()) errors["away_message"] = "Write an away message."
        else patch.put("away_message", am)
    }

    // ── hours: timezone + day ranges validated once; one nested patch only if
    // anything in the section actually changed ──
    val hoursChanged = draft.hoursEnabled != original.hoursEnabled ||
        draft.timezone.trim() != original.timezone ||
        draft.days != original.days
    // The whole hours section is diffed as one unit: any change to the toggle, the time zone or
    // any day resends it in full.
    if (hoursChanged) {
        val tz = draft.timezone.trim()
        if (tz.isEmpty()) errors["hours.timezone"] = "Enter a time zone, for example Asia/Karachi."
        // Day ranges are only checked while hours are enabled, so a disabled schedule may hold
        // inverted times.
        if (draft.hoursEnabled) {
            // Short labels of enabled days whose closing time is not after the opening time.
            val invalidDays = draft.days.mapIndexedNotNull { i, d: DayHours ->
                if (d.on && d.close <= d.open) OwnerSettings.DAY_LABELS.getOrElse(i) { d.key }.take(3) else null
            }
            // The message lists the first three letters of each bad day, for example "check Mon,
            // Fri".
            if (invalidDays.isNotEmpty()) {
                errors["hours"] = "Closing time must be after opening time " +
                    "(check ${invalidDays.joinToString(", ")})."
            }
        }
        // Either hours error drops the entire nested object; the check reads only these two keys,
        // so errors in other sections do not block it.
        if (!errors.containsKey("hours") && !errors.containsKey("hours.timezone")) {
            patch.put("hours", JSONObject().apply {
                put("enabled", draft.hoursEnabled)
                put("timezone", tz)
                put("days", JSONObject().apply {
                    // Every day is written, including days that did not change, under its `key`.
                    draft.days.forEach { d -> put(d.key, JSONObject().put("on", d.on).put("open", d.open).put("close", d.close)) }
                })
            })
        }
    }

    // ── typing personality ──
    if (draft.tone != original.tone) patch.put("tone", draft.tone)
    // Volume is compared at whole-percent precision, with values above 1 clamped to 100. For
    // example, 0.7349 and 0.73 both round to 73, so no patch is made.
    val volPct = (draft.volume * 100f).roundToInt().coerceIn(0, 100)
    if (volPct != (original.volume * 100f).roundToInt().coerceIn(0, 100)) {
        // The percent is converted back to a fraction, so 73 is sent as 0.73.
        patch.put("volume", volPct / 100.0)
    }

    // ── comms toggles + caps ──
    if (draft.allowImages != original.allowImages) patch.put("allow_images", draft.allowImages)
    if (draft.allowVoice != original.allowVoice) patch.put("allow_voice", draft.allowVoice)
    val imageMb = draft.maxImageMb.trim()
    if (imageMb != original.maxImageMb) {
        // Text that is not a number, such as "abc", gives null; "30" parses but fails the 1..25
        // range. Either case lands in `errors`.
        val mb = imageMb.toIntOrNull()
        if (mb == null || mb !in 1..25) errors["max_image_mb"] = "Photo size must be between 1 and 25 MB."
        else patch.put("max_image_mb", mb)
    }
    val voiceSeconds = draft.maxVoiceSeconds.trim()
    if (voiceSeconds != original.maxVoiceSeconds) {
        val secs = voiceSeconds.toIntOrNull()
        // The same parse-then-range rule applies, with an allowed range of 5 to 600 seconds.
        if (secs == null || secs !in 5..600) errors["max_voice_seconds"] = "Voice length must be between 5 and 600 seconds."
        else patch.put("max_voice_seconds", secs)
    }

    // ── signup prompt ──
    if (draft.signupPrompt != original.signupPrompt) patch.put("signup_prompt", draft.signupPrompt)

    // Reviews toggle + vanity-slug cooldown (days).
    if (draft.reviewsEnabled != original.reviewsEnabled) {
        patch.put("reviews_enabled", draft.reviewsEnabled)
    }
    val cooldown = draft.slugCooldownDays.trim()
    // Zero is a valid cooldown; only non-numeric text or values outside 0..365 are rejected.
    if (cooldown != original.slugCooldownDays) {
        val days = cooldown.toIntOrNull()
        if (days == null || days !in 0..365) {
            errors["slug_cooldown_days"] = "Choose between 0 and 365 days."
        } else {
            patch.put("slug_cooldown_days", days)
        }
    }

    // ── web-install landing + sender files + comms behavior ──
    if (draft.publicInstallPage != original.publicInstallPage) patch.put("public_install_page", draft.publicInstallPage)
    if (draft.allowFiles != original.allowFiles) patch.put("allow_files", draft.allowFiles)
    val fileMb = draft.maxFileMb.trim()
    if (fileMb != original.maxFileMb) {
        val mb = fileMb.toIntOrNull()
        // The same parse-then-range rule applies, allowing 1 to 50 MB.
        if (mb == null || mb !in 1..50) errors["max_file_mb"] = "File size must be between 1 and 50 MB."
        else patch.put("max_file_mb", mb)
    }
    if (draft.groupsEnabled != original.groupsEnabled) patch.put("groups_enabled", draft.groupsEnabled)
    if (draft.callsEnabled != original.callsEnabled) patch.put("calls_enabled", draft.callsEnabled)
    if (draft.requireInstallPush != original.requireInstallPush) patch.put("require_install_push", draft.requireInstallPush)

    // `patch` holds only the valid changed keys, and `errors` holds the field names that were
    // withheld.
    return OwnerSettingsPatch(patch, errors)
}
