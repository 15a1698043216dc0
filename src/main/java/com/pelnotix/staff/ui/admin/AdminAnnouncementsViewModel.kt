/*
 * Keeps the admin list of platform announcements and sends every change to it through the app's
 * API. The screen reads one state flow, and one-off toast messages come through a small buffered
 * shared flow. Loading runs on construction and again on refresh. Show/hide and delete mark their
 * row busy until the request ends, so repeat taps on that row are ignored. Saving from the sheet
 * validates locally, skips unchanged edits, then creates or patches and merges the returned row
 * into the list. Every request goes through adminAttempt, and failures become text through
 * adminMessage or field errors through adminFieldErrors.
 */
package com.pelnotix.staff.ui.admin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.PlatformAnnouncement
import com.pelnotix.staff.data.createAnnouncement
import com.pelnotix.staff.data.deleteAnnouncement
import com.pelnotix.staff.data.platformAnnouncements
import com.pelnotix.staff.data.updateAnnouncement
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Platform announcements: create, edit, publish or hide, and delete.
 */
class AdminAnnouncementsViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(AdminAnnouncementsState())
    val state: StateFlow<AdminAnnouncementsState> = _state

    /**
     * tryEmit never suspends. With no collector and no replay a message is simply dropped, and
     * with a slow collector up to four wait before tryEmit starts returning false and discarding
     * them.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    init { load(initial = true) }

    fun refresh() = load(initial = false)

    private fun load(initial: Boolean) {
        // Only a load before any success shows the full loading state, and any other call shows
        // refreshing instead. For example, init on a fresh state gives loading=true and
        // refreshing=false, while refresh() gives loading=false and refreshing=true.
        _state.update {
            it.copy(
                loading = initial && !it.loaded,
                refreshing = !initial,
                error = null,
            )
        }
        viewModelScope.launch {
            adminAttempt { app.api.platformAnnouncements() }
                .onSuccess { rows ->
                    _state.update { it.copy(loading = false, refreshing = false, rows = rows, loaded = true) }
                }
                .onFailure { e ->
                    _state.update {
                        // The screen-wide error appears only while nothing has loaded yet; once
                        // rows exist they stay on screen and the error is cleared.
                        it.copy(
                            loading = false,
                            refreshing = false,
                            error = if (!it.loaded) adminMessage(e, "Could not load the announcements. Check your connection.") else null,
                        )
                    }
                    // A failed refresh over an already loaded list is reported as a toast instead.
                    // A failed first load shows only the screen error, and so does a refresh that
                    // fails before anything loaded.
                    if (_state.value.loaded && !initial) {
                        _toasts.tryEmit(adminMessage(e, "Could not refresh. Check your connection."))
                    }
                }
        }
    }

    private fun replace(updated: PlatformAnnouncement) {
        // Swaps in the row with the same id and keeps the list order; if no row matches, the list
        // is unchanged.
        _state.update { s -> s.copy(rows = s.rows.map { if (it.id == updated.id) updated else it }) }
    }

    /**
     * Show or hide an announcement. Toggled optimistically, reverts on failure.
     */
    fun setActive(id: Long, active: Boolean) {
        // A row with a request already in flight ignores further toggles, and an unknown id does
        // nothing.
        if (id in _state.value.busyIds) return
        val before = _state.value.rows.firstOrNull { it.id == id } ?: return
        // The row flips at once, and before is kept so the failure branch can restore it.
        replace(before.copy(isActive = active))
        _state.update { it.copy(busyIds = it.busyIds + id) }
        viewModelScope.launch {
            // Only the active flag is passed; the other fields are null, the same way save passes
            // null for fields it leaves unchanged.
            adminAttempt { app.api.updateAnnouncement(id, body = null, linkUrl = null, linkLabel = null, active = active) }
                .onSuccess { updated ->
                    replace(updated)
                    _toasts.tryEmit(if (active) "Owners see this announcement now." else "Announcement hidden from owners.")
                }
                .onFailure {
                    // Restores the snapshot taken before the toggle.
                    replace(before)
                    _toasts.tryEmit(adminMessage(it, "Could not change it. Check your connection."))
                }
            // Runs after either outcome, so the row becomes usable again.
            _state.update { it.copy(busyIds = it.busyIds - id) }
        }
    }

    /** Remove an announcement for good. */
    fun delete(id: Long) {
        if (id in _state.value.busyIds) return
        _state.update { it.copy(busyIds = it.busyIds + id) }
        viewModelScope.launch {
            adminAttempt { app.api.deleteAnnouncement(id) }
                .onSuccess {
                    // Unlike setActive, the row is removed only after the server confirms the
                    // delete.
                    _state.update { s -> s.copy(rows = s.rows.filterNot { it.id == id }) }
                    _toasts.tryEmit("Announcement deleted")
                }
                .onFailure { _toasts.tryEmit(adminMessage(it, "Could not delete it. Check your connection.")) }
            _state.update { it.copy(busyIds = it.busyIds - id) }
        }
    }

    /** Reset the sheet's transient state. */
    fun clearSheet() {
        // Leaves rows, busyIds and the list's loading flags untouched.
        _state.update { it.copy(sheetBusy = false, sheetError = null, sheetFieldErrors = emptyMap()) }
    }

    /**
     * Create or update an announcement (editing [editing] when non-null). [linkUrl] and
     * [linkLabel] travel together; [active] sets whether owners see it. Validated before
     * sending; on success the sheet closes via [onDone].
     */
    fun save(
        editing: PlatformAnnouncement?,
        body: String,
        linkUrl: String,
        linkLabel: String,
        active: Boolean,
        onDone: () -> Unit,
    ) {
        // A save already in flight blocks a second one.
        if (_state.value.sheetBusy) return
        val text = body.trim()
        val url = linkUrl.trim()
        val label = linkLabel.trim()

        // Later checks overwrite earlier messages for the same key, so each field shows at most
        // one. For example, a 50-character label with an empty URL yields "Use at most 40
        // characters." for link_label and "Add the link, or clear the label." for link_url.
        val fields = mutableMapOf<String, String>()
        if (text.isEmpty()) fields["body"] = "Write the announcement."
        if (text.length > 300) fields["body"] = "Use at most 300 characters."
        if (url.isNotEmpty() && !adminLooksLikeUrl(url)) {
            fields["link_url"] = "Enter a full link starting with https://"
        }
        if (url.isNotEmpty() && label.isEmpty()) fields["link_label"] = "Add a short label for the link."
        if (label.length > 40) fields["link_label"] = "Use at most 40 characters."
        if (url.isEmpty() && label.isNotEmpty()) fields["link_url"] = "Add the link, or clear the label."
        if (fields.isNotEmpty()) {
            _state.update { it.copy(sheetError = null, sheetFieldErrors = fields) }
            return
        }

        // A missing link on the original counts as an empty string. An edit with nothing changed
        // closes the sheet without any request.
        if (editing != null
            && text == editing.body
            && url == (editing.linkUrl ?: "")
            && label == (editing.linkLabel ?: "")
            && active == editing.isActive
        ) {
            onDone(); return
        }

        // Setting sheetBusy here is what makes the guard above reject repeat taps while the
        // request runs.
        _state.update { it.copy(sheetBusy = true, sheetError = null, sheetFieldErrors = emptyMap()) }
        viewModelScope.launch {
            val result = adminAttempt {
                if (editing == null) {
                    app.api.createAnnouncement(
                        body = text,
                        linkUrl = url.ifEmpty { null },
                        linkLabel = label.ifEmpty { null },
                        active = active,
                    )
                } else {
                    // Unchanged fields are sent as null. Clearing an existing link sends an empty
                    // string rather than null, because "" differs from the stored URL.
                    app.api.updateAnnouncement(
                        editing.id,
                        body = text.takeIf { it != editing.body },
                        linkUrl = url.takeIf { it != (editing.linkUrl ?: "") },
                        linkLabel = label.takeIf { it != (editing.linkLabel ?: "") },
                        active = active.takeIf { it != editing.isActive },
                    )
                }
            }
            result.onSuccess { saved ->
                _state.update { s ->
                    // New announcements lead the list; edits replace their row in place.
                    val rows = if (editing == null) listOf(saved) + s.rows.filterNot { it.id == saved.id }
                    else s.rows.map { if (it.id == saved.id) saved else it }
                    // Setting loaded here lets a save clear the first-load error state even when
                    // the initial load had failed.
                    s.copy(rows = rows, loaded = true, sheetBusy = false)
                }
                _toasts.tryEmit(if (editing == null) "Announcement published" else "Announcement saved")
                onDone()
            }.onFailure { e ->
                val serverFields = adminFieldErrors(e)
                _state.update {
                    it.copy(
                        sheetBusy = false,
                        sheetError = if (serverFields.isEmpty()) adminMessage(e, "Could not save. Check your connection.") else null,
                        sheetFieldErrors = serverFields,
                    )
                }
            }
        }
    }
}
