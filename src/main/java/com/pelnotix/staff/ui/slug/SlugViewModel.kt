/*
 * Runs the screen that shows and changes the user's link name. It loads the current SlugInfo into
 * a StateFlow, keeps the typed text as Compose state, checks each typed name for availability
 * after a short pause, and saves a new name. onInput cleans each keystroke, cancels any pending
 * check and clears earlier check and save results before it starts a new delayed check. save
 * cancels that check, updates the name, then reloads. One-off messages go out on the toasts flow.
 */
package com.pelnotix.staff.ui.slug

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.checkSlug
import com.pelnotix.staff.data.mySlug
import com.pelnotix.staff.data.updateSlug
import com.pelnotix.staff.ui.reviews.reviewsErrorText
import com.pelnotix.staff.ui.reviews.reviewsFieldError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SlugViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(SlugState())
    val state: StateFlow<SlugState> = _state
    /**
     * The extra buffer lets tryEmit hand messages to a slow collector without suspending; tryEmit
     * fails instead of waiting once four are queued.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts
    private var checkJob: Job? = null

    /** The field's text, held as Compose state. */
    var input by mutableStateOf("")
        private set
    /**
     * Becomes true on the first keystroke, so a later load no longer overwrites the field with the
     * server's slug and cannot erase what the user typed.
     */
    private var touched = false

    init {
        load()
    }

    /** Pull the current link name from the server. */
    fun load() {
        // The loading flag is set only while no info exists yet, so a reload keeps showing the old
        // data.
        _state.update { it.copy(loading = it.info == null, error = null) }
        viewModelScope.launch {
            try {
                val info = app.api.mySlug()
                _state.update { it.copy(loading = false, error = null, info = info) }
                if (!touched) input = info.slug
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val message = reviewsErrorText(e, "Could not load your link name.")
                // A load error fills the screen only when nothing has loaded yet; otherwise the
                // old data stays visible and the same message goes out as a toast.
                _state.update { it.copy(loading = false, error = if (it.info == null) message else null) }
                if (_state.value.info != null) _toasts.tryEmit(message)
            }
        }
    }

    /** Track every keystroke: sanitize, then check availability after a pause. */
    fun onInput(raw: String) {
        val clean = slugNormalize(raw)
        touched = true
        input = clean
        // Cancelling the earlier job means only the last keystroke within the 400 ms pause sends a
        // request.
        checkJob?.cancel()
        // No request is made for an empty name, the current name, or a name that fails
        // slugIsValid. For example, "ab" is too short and "ab-" ends with a dash, so neither is
        // checked.
        val shouldCheck = clean.isNotEmpty() && clean != (_state.value.info?.slug ?: "") && slugIsValid(clean)
        _state.update {
            it.copy(
                checking = shouldCheck,
                check = null,
                checkedFor = "",
                checkError = null,
                saveError = null,
                savedMessage = null,
            )
        }
        if (!shouldCheck) return
        checkJob = viewModelScope.launch {
            delay(400) // debounce
            try {
                val result = app.api.checkSlug(clean)
                // Only apply if the field has not changed since the check started.
                if (input == clean) {
                    _state.update { it.copy(checking = false, check = result, checkedFor = clean) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (input == clean) {
                    _state.update {
                        it.copy(
                            checking = false,
                            checkError = reviewsErrorText(e, "Could not check this name."),
                        )
                    }
                }
            }
        }
    }

    /** Replace the link name. */
    fun save() {
        // Does nothing until info has loaded, while a save is running, or when the server reports
        // that the name cannot be changed.
        val info = _state.value.info ?: return
        if (_state.value.saving || !info.canChange) return
        val target = input
        if (!slugIsValid(target) || target == info.slug) return
        checkJob?.cancel()
        _state.update { it.copy(checking = false, saving = true, saveError = null, savedMessage = null) }
        viewModelScope.launch {
            try {
                app.api.updateSlug(target)
                // Reload so the info is fresh.
                val fresh = try {
                    app.api.mySlug()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The change was accepted; rebuild the info locally.
                    info.copy(slug = target, url = slugUrlFor(info, target), canChange = false)
                }
                val success = "Done. Your new link name is \"$target\". " +
                    "The old link keeps working for 90 days."
                _state.update {
                    it.copy(
                        saving = false,
                        info = fresh,
                        check = null,
                        checkedFor = "",
                        savedMessage = success,
                    )
                }
                // After this line the field matches info.slug, so slugStatusOf reports it as the
                // current link name.
                input = fresh.slug
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Shown as an error under the slug field.
                _state.update {
                    it.copy(
                        saving = false,
                        saveError = reviewsFieldError(e, "slug", "Could not save the new link name."),
                    )
                }
            }
        }
    }

}
