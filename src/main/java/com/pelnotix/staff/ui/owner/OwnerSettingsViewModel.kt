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

/**
 * Owner Settings. One OwnerSettingsDraft edited wholesale; save diffs
 * draft vs the loaded original into a patch and writes only that.
 */
class OwnerSettingsViewModel(app: Application) : AndroidViewModel(app) {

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
     * The buffer lets tryEmit succeed without suspending. With replay 0, a toast emitted while
     * nothing collects is lost.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    init {
        load()
    }

    fun load() {
        loading = true
        loadError = null
        viewModelScope.launch {
            try {
                val loaded = OwnerSettingsDraft.from(app.api.ownerSettings())
                // Both point at the same value, so hasChanges() is false right after a load.
                original = loaded
                draft = loaded
                fieldErrors = emptyMap()
                saveError = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                loadError = e.ownerMessage("Could not load the settings. Check your connection.")
            } finally {
                loading = false
            }
        }
    }

    /** One mutation path for every editor; draft is null only mid-load. */
    fun edit(block: (OwnerSettingsDraft) -> OwnerSettingsDraft) {
        // Edits made before the first load completes are dropped.
        val d = draft ?: return
        draft = block(d)
    }

    /** Replaces one starter, cut to 40 characters. */
    fun setStarter(index: Int, text: String) {
        edit { d ->
            if (index >= 0 && index < d.starters.size) {
                val list = d.starters.toMutableList()
                list[index] = text.take(40)
                d.copy(starters = list)
            } else {
                d
            }
        }
    }

    /** Appends an empty starter, up to six. */
    fun addStarter() {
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
        // Validation errors count as changes, so an invalid edit still leaves something to save or
        // discard.
        return patch.json.length() > 0 || patch.errors.isNotEmpty()
    }

    fun discard() {
        draft = original
        fieldErrors = emptyMap()
        saveError = null
    }

    fun save() {
        // Ignores repeat taps while a request is running, so the same patch is never sent twice at
        // once.
        if (saving) return
        val o = original ?: return
        val d = draft ?: return
        val patch = ownerBuildPatch(o, d)
        fieldErrors = patch.errors
        saveError = null
        // Errors found locally block the request. fieldErrors was already set above, so the
        // editors show them.
        if (patch.errors.isNotEmpty()) {
            saveError = "Please fix the marked fields."
            return
        }
        // An empty patch never reaches the server.
        if (patch.json.length() == 0) {
            _toasts.tryEmit("Nothing to save")
            return
        }
        saving = true
        viewModelScope.launch {
            try {
                val saved = OwnerSettingsDraft.from(app.api.updateOwnerSettings(patch.json))
                // The server's reply becomes the new baseline, so the next save diffs against
                // stored values.
                original = saved
                draft = saved
                fieldErrors = emptyMap()
                _toasts.tryEmit("Settings saved")
                // Refresh the current user; a failure here does not fail the save.
                try {
                    app.api.me()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Unit
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Server-side field errors are routed back to the matching editors. The draft is
                // kept so the user can correct it.
                fieldErrors = e.ownerFieldErrors()
                saveError = e.ownerMessage("Could not save. Check your connection.")
            } finally {
                saving = false
            }
        }
    }

}
