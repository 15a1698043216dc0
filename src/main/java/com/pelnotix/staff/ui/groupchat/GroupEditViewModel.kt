package com.pelnotix.staff.ui.groupchat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.groupThread
import com.pelnotix.staff.data.long
import com.pelnotix.staff.data.obj
import com.pelnotix.staff.data.removeGroupPhoto
import com.pelnotix.staff.data.str
import com.pelnotix.staff.data.updateGroupInfo
import com.pelnotix.staff.data.uploadGroupPhoto
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Length limits for the name and description drafts.
 */
const val GROUP_EDIT_NAME_MAX = 60
const val GROUP_EDIT_DESC_MAX = 500

/**
 * Backs the Edit screen — name, description, group photo. Thin wrapper around the
 * group-info endpoints ([updateGroupInfo]/[uploadGroupPhoto]/[removeGroupPhoto]).
 *
 * Writes are only started while [GroupEditState.editable] is true; realtime events keep the
 * group and viewer current while the screen is open.
 */
class GroupEditViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(GroupEditState())
    val state: StateFlow<GroupEditState> = _state

    /**
     * With no replay, toasts emitted while nothing collects are lost. Up to 4 wait for a slow
     * collector; tryEmit drops any beyond that.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /** Emitted after a successful save, or when there was nothing to save. */
    private val _saved = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val saved: SharedFlow<Unit> = _saved

    private var realtimeStarted = false

    /** Stale loads never overwrite fresher ones. */
    private var generation = 0

    fun bind(groupId: Long) {
        // A non-positive id is ignored, and rebinding the same id is a no-op so typed edits
        // survive. A different id resets all state.
        if (groupId <= 0 || _state.value.groupId == groupId) return
        _state.value = GroupEditState(groupId = groupId)
        // One collector serves every bind, because onEvent reads the current groupId on each
        // event.
        if (!realtimeStarted) {
            realtimeStarted = true
            viewModelScope.launch {
                // A failing event is dropped so one bad payload cannot end the collection.
                // Cancellation is rethrown so clearing the scope still stops it.
                app.realtime.events.collect { event ->
                    try { onEvent(event) } catch (e: CancellationException) { throw e } catch (_: Exception) { }
                }
            }
        }
        load()
    }

    /**
     * Fetch the group. Name and description are only seeded on the initial load
     * (`group == null`), so a later refresh never wipes what the admin has typed.
     */
    fun load() {
        val groupId = _state.value.groupId
        if (groupId <= 0) return
        // Each load takes a new generation, and only the newest may write. If load 1 returns after
        // load 2 started, generation is 2, so load 1's result is discarded.
        val gen = ++generation
        // The spinner shows only before the first group arrives. A refresh keeps the content
        // visible.
        _state.update { it.copy(loading = it.group == null, error = null) }
        viewModelScope.launch {
            try {
                val thread = app.api.groupThread(groupId)
                if (gen != generation) return@launch
                _state.update {
                    val firstLoad = it.group == null
                    it.copy(
                        loading = false,
                        group = thread.group,
                        viewer = thread.viewer,
                        // First load: seed from data. Follow-up refresh: keep the admin's edits, and
                        // follow the server in a field that has none.
                        name = if (firstLoad || it.name == it.group?.name) thread.group.name else it.name,
                        description = if (firstLoad || it.description == (it.group?.description ?: "")) {
                            thread.group.description ?: ""
                        } else it.description,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                if (e.groupInfoIsNotFound()) {
                    // Not-found replaces the whole state, so unsaved edits are dropped and the
                    // screen shows its gone state.
                    _state.value = GroupEditState(groupId = groupId, loading = false, gone = "not_found")
                    return@launch
                }
                _state.update { it.copy(loading = false, error = e.groupInfoErrorText("Could not load the group.")) }
            }
        }
    }

    /**
     * Names are capped at 60 UTF-16 chars, and any name error clears as soon as the admin types.
     */
    fun setName(v: String) = _state.update { it.copy(name = v.take(GROUP_EDIT_NAME_MAX), nameError = null) }
    fun setDescription(v: String) = _state.update { it.copy(description = v.take(GROUP_EDIT_DESC_MAX)) }

    /**
     * One save for name + description. Only fields that actually changed are sent — an untouched
     * description must not be replaced.
     */
    fun save() {
        val s = _state.value
        val group = s.group ?: return
        // The saving flag blocks a second tap from sending a duplicate update.
        if (!s.editable || s.saving) return
        val newName = s.name.trim()
        val newDescription = s.description.trim()
        // A blank or whitespace-only name is rejected locally, without a request.
        if (newName.isEmpty()) {
            _state.update { it.copy(nameError = "Give the group a name.") }
            return
        }
        val nameChanged = newName != group.name
        // A missing description counts as empty, so leaving it blank is not a change.
        val descriptionChanged = newDescription != (group.description ?: "")
        if (!nameChanged && !descriptionChanged) {
            // Nothing to write — treat as saved.
            _saved.tryEmit(Unit)
            return
        }
        // Captured before launch, so the write targets the group shown when save was tapped.
        val groupId = s.groupId
        _state.update { it.copy(saving = true, nameError = null) }
        viewModelScope.launch {
            try {
                // `description` is a full replace; only send the field when it actually changed.
                val updated = app.api.updateGroupInfo(
                    groupId = groupId,
                    name = newName.takeIf { nameChanged },
                    description = newDescription.takeIf { descriptionChanged },
                )
                _state.update {
                    // A response without a positive id leaves the cached group unchanged.
                    it.copy(saving = false, group = if (updated.id > 0) it.group.groupInfoMerge(updated) else it.group)
                }
                _toasts.tryEmit("Saved")
                _saved.tryEmit(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A name validation error is shown under the field; anything else is a toast.
                val validation = (e as? ApiException)?.errors?.optJSONArray("name")?.optString(0, "")
                    ?.takeIf { it.isNotBlank() }
                _state.update { it.copy(saving = false, nameError = validation) }
                // A toast is shown only when there is no field error, so one failure is never
                // reported twice.
                if (validation == null) _toasts.tryEmit(e.groupInfoErrorText("Could not save the changes."))
            }
        }
    }

    /** Reports a picture the screen could not read. */
    fun photoFailed() {
        _toasts.tryEmit("Could not read this picture. Try another one.")
    }

    /**
     * Upload a picture the screen already wrote to disk. The file is deleted afterwards,
     * whatever the outcome.
     */
    fun uploadPhoto(file: File) {
        val s = _state.value
        // photoBusy is shared with removePhoto, so an upload and a removal never run at once.
        if (!s.editable || s.photoBusy) return
        val groupId = s.groupId
        _state.update { it.copy(photoBusy = true, localPhoto = file.absolutePath) }
        viewModelScope.launch {
            try {
                // The content type is always image/jpeg, whatever the file holds.
                val updated = app.api.uploadGroupPhoto(groupId, file, "image/jpeg")
                _state.update {
                    it.copy(
                        photoBusy = false,
                        localPhoto = null,
                        group = if (updated.id > 0) it.group.groupInfoMerge(updated) else it.group,
                    )
                }
                _toasts.tryEmit("Group photo updated")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(photoBusy = false, localPhoto = null) }
                _toasts.tryEmit(e.groupInfoErrorText("Could not upload the photo."))
            } finally {
                // Runs on success, failure and cancellation alike. A failed delete is ignored.
                try { file.delete() } catch (_: Exception) { }
            }
        }
    }

    fun removePhoto() {
        val s = _state.value
        // Does nothing when the group has no photo.
        if (!s.editable || s.photoBusy || s.group?.avatarUrl == null) return
        val groupId = s.groupId
        _state.update { it.copy(photoBusy = true) }
        viewModelScope.launch {
            try {
                val updated = app.api.removeGroupPhoto(groupId)
                _state.update {
                    it.copy(
                        photoBusy = false,
                        group = if (updated.id > 0) {
                            it.group.groupInfoMerge(updated)
                        } else {
                            // Fallback: the response carried no id to merge. Clear the photo URL
                            // so no stale one survives.
                            it.group?.copy(avatarUrl = null)
                        },
                    )
                }
                _toasts.tryEmit("Group photo removed")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(photoBusy = false) }
                _toasts.tryEmit(e.groupInfoErrorText("Could not remove the photo."))
            }
        }
    }

    // ---- Realtime overlay ----------------------------------------------------------------------

    private fun onEvent(e: RtEvent) {
        val s = _state.value
        val groupId = s.groupId
        // Events are ignored before bind and after the group is gone.
        if (groupId <= 0 || s.gone != null) return
        val p = e.payload
        when (e.type) {
            // Renames / photo changes land here as a `group` object, merged into the cached one.
            "group.updated" -> {
                val g = p.obj("group") ?: return
                val partial = GroupInfo.from(g)
                if (partial.id != groupId) return
                _state.update { it.copy(group = it.group.groupInfoMerge(partial)) }
            }
            // The viewer's role or status in this group changed.
            "group.viewer" -> {
                if (p.long("group_id") != groupId) return
                val viewer = p.obj("viewer") ?: return
                _state.update { it.copy(viewer = GroupViewer.from(viewer)) }
            }
            // Removed mid-edit: the screen switches to its gone state.
            "group.removed" -> {
                if (p.long("group_id") != groupId) return
                // A missing reason falls back to "removed".
                _state.value = GroupEditState(groupId = groupId, loading = false, gone = p.str("reason") ?: "removed")
            }
        }
    }
}
