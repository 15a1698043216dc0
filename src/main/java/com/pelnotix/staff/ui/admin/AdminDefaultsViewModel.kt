/*
 * Loads the platform defaults from the admin API, keeps them as the saved copy beside an editable
 * draft, and turns the draft back into a partial update on save. Everything lives in one
 * StateFlow: load fills both copies, edit and discard touch only the draft, changes compares the
 * two, and save checks the limits, sends the diff, then replaces both copies with the server's
 * answer. While saving, edits and a second save are ignored.
 */
package com.pelnotix.staff.ui.admin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.platformDefaults
import com.pelnotix.staff.data.updatePlatformDefaults
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

// -----------------------------------------------------------------------------
// Defaults
//
// The platform defaults that new businesses start with: the tone, the volume,
// which attachments are accepted, which features are on, and the upload limits.
//
// Editing keeps a draft next to the last saved copy. Save sends only the fields
// that differ.
// -----------------------------------------------------------------------------

class AdminDefaultsViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(AdminDefaultsState())
    val state: StateFlow<AdminDefaultsState> = _state
    /**
     * With no replay, a toast emitted while nothing collects is dropped, not kept for a later
     * collector.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    init { load() }

    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            adminAttempt { app.api.platformDefaults() }
                .onSuccess { defaults ->
                    _state.update {
                        // The draft is rebuilt from the fetched copy, so reloading throws away
                        // unsaved edits.
                        it.copy(loading = false, error = null,
                            saved = defaults,
                            draft = AdminDefaultsDraft.of(defaults))
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(loading = false,
                            error = adminMessage(e, "Could not load the defaults. Check your connection."))
                    }
                }
        }
    }

    fun edit(change: (AdminDefaultsDraft) -> AdminDefaultsDraft) {
        // Ignored while saving or before a load has produced a draft; an edit clears the
        // form-level error but keeps field errors.
        if (_state.value.saving) return; _state.update { s -> s.draft?.let { s.copy(draft = change(it), formError = null) } ?: s }
    }
    /**
     * With no saved copy the draft stays as it is; unlike edit, this also clears field errors.
     */
    fun discard() { _state.update { s -> s.copy(draft = s.saved?.let(AdminDefaultsDraft::of) ?: s.draft, formError = null, fieldErrors = emptyMap()) } }

    /** Only the fields that differ from the last saved copy; an unreadable limit is sent as -1. */
    fun changes(): JSONObject {
        val s = _state.value
        val saved = s.saved ?: return JSONObject()
        val d = s.draft ?: return JSONObject()
        return JSONObject().apply {
            if (d.tone != saved.tone) put("tone", d.tone)
            // Volume is rounded to two decimals first, e.g. 0.756 becomes 0.76; a draft of 0.7549
            // against a saved 0.76 rounds to 0.75, differs by 0.01 and is sent.
            val volume = (d.volume * 100).roundToInt() / 100.0
            if (abs(volume - saved.volume) >= 0.005) put("volume", volume)
            if (d.allowImages != saved.allowImages) put("allow_images", d.allowImages)
            if (d.allowVoice != saved.allowVoice) put("allow_voice", d.allowVoice)
            if (d.allowFiles != saved.allowFiles) put("allow_files", d.allowFiles)
            if (d.signupPrompt != saved.signupPrompt) put("signup_prompt", d.signupPrompt)
            if (d.reviewsEnabled != saved.reviewsEnabled) put("reviews_enabled", d.reviewsEnabled)
            if (d.groupsEnabled != saved.groupsEnabled) put("groups_enabled", d.groupsEnabled)
            if (d.publicInstallPage != saved.publicInstallPage) put("public_install_page", d.publicInstallPage)
            // The let block yields Unit whether or not it puts anything, so the elvis branch runs
            // only when the text does not parse; an unreadable limit therefore makes the diff, and
            // hasChanges, non-empty.
            d.maxImageMb.trim().toIntOrNull()?.let { if (it != saved.maxImageMb) put("max_image_mb", it) } ?: put("max_image_mb", -1)
            d.maxFileMb.trim().toIntOrNull()?.let { if (it != saved.maxFileMb) put("max_file_mb", it) } ?: put("max_file_mb", -1)
            d.maxVoiceSeconds.trim().toIntOrNull()?.let { if (it != saved.maxVoiceSeconds) put("max_voice_seconds", it) } ?: put("max_voice_seconds", -1)
        }
    }
    fun hasChanges(): Boolean { return changes().length() > 0 }

    fun save() {
        val d = _state.value.draft ?: return
        if (_state.value.saving) return
        // Client-side range checks for the upload limits.
        val errors = buildMap {
            val image = d.maxImageMb.trim().toIntOrNull()
            if (image == null || image !in 1..25) put("max_image_mb", "Enter 1 to 25.")
            val file = d.maxFileMb.trim().toIntOrNull()
            if (file == null || file !in 1..50) put("max_file_mb", "Enter 1 to 50.")
            val voice = d.maxVoiceSeconds.trim().toIntOrNull()
            if (voice == null || voice !in 5..600) put("max_voice_seconds", "Enter 5 to 600.")
        }
        if (errors.isNotEmpty()) {
            _state.update { it.copy(formError = "Check the highlighted fields.", fieldErrors = errors) }
            return
        }
        val patch = changes()
        // Here all three limits parsed, so an empty patch means nothing differs and save returns
        // without a message.
        if (patch.length() == 0) return
        _state.update { it.copy(saving = true, formError = null, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            adminAttempt { app.api.updatePlatformDefaults(patch) }
                .onSuccess { fresh ->
                    _state.update { it.copy(saving = false, saved = fresh, draft = AdminDefaultsDraft.of(fresh)) }
                    _toasts.tryEmit("Defaults saved. New businesses start with them.")
                }
                .onFailure { e ->
                    val errors = adminFieldErrors(e)
                    _state.update { it.copy(saving = false,
                        formError = if (errors.isEmpty()) adminMessage(e, "Could not save. Check your connection.")
                            else "Check the highlighted fields.",
                        fieldErrors = errors) }
                }
        }
    }
}
