/*
 * Holds the whole new-group form as one immutable NewGroupState in a StateFlow, which every setter
 * and the create path replace through update. Setters cap text to the shared limits and drop
 * invalid preset values, so state stays within range before create runs. create checks the name,
 * splits participants into staff and customer ids, calls createGroupChat, then tries any photo
 * upload and shows a toast for partial problems. Success is reported by a non-zero createdId,
 * which the screen must clear with consumeCreated so it isn't acted on twice.
 */
package com.pelnotix.staff.ui.groupnew

import android.app.Application
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.createGroupChat
import com.pelnotix.staff.data.uploadGroupPhoto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the group-creation flow.
 */
class NewGroupViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Typed as App because create uses its api, and the same object serves as the Toast context.
     */
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(NewGroupState())
    val state: StateFlow<NewGroupState> = _state

    /** Clears the create-success flag once the caller has acted on it. */
    fun consumeCreated() {
        // Zero is the only "nothing pending" value, which is why create rejects non-positive group
        // ids.
        _state.update { it.copy(createdId = 0) }
    }

    // -- field setters ---------------------------------------------------

    fun setStep(step: Int) = _state.update { it.copy(step = if (step == 2) 2 else 1, error = null) }

    /**
     * Longer input is silently cut, so a pasted 75-character name keeps its first 60 characters;
     * both errors are cleared so a stale message disappears once the user edits.
     */
    fun setName(v: String) = _state.update {
        it.copy(name = v.take(NEW_GROUP_NAME_MAX), nameError = null, error = null)
    }

    /**
     * Description edits leave nameError and error untouched, unlike setName.
     */
    fun setDescription(v: String) = _state.update {
        it.copy(description = v.take(NEW_GROUP_DESCRIPTION_MAX))
    }

    fun setPreset(p: String) {
        // Any other string is ignored and the previous preset stays.
        if (p != "group" && p != "private" && p != "channel") return
        _state.update { it.copy(preset = p) }
    }

    fun setJoinApproval(v: Boolean) = _state.update { it.copy(joinApproval = v) }

    fun setHistoryVisible(v: Boolean) = _state.update { it.copy(historyVisible = v) }

    fun setPhoto(uri: String?) = _state.update { it.copy(photoUri = uri) }

    // -- create ----------------------------------------------------------

    fun create(people: List<Participant>) {
        // This snapshot supplies every request field, so edits made while the request runs are not
        // sent.
        val current = _state.value
        // A second tap while a request is in flight does nothing.
        if (current.creating) return

        // A name of only spaces trims to empty and is rejected here without any network call.
        val name = current.name.orEmpty().trim()
        if (name.isEmpty()) {
            _state.update { it.copy(nameError = "Give the group a name.") }
            return
        }

        // Duplicates are removed per list: staff 5, staff 5 and customer 9 give staffIds [5] and
        // customerIds [9].
        val staffIds = people.filter { it.isStaff }.map { it.id }.distinct()
        val customerIds = people.filter { !it.isStaff }.map { it.id }.distinct()

        // creating is set before the coroutine starts, so the busy state shows at once and blocks
        // re-entry.
        _state.update { it.copy(creating = true, nameError = null, error = null) }
        viewModelScope.launch {
            try {
                val result = app.api.createGroupChat(
                    name,
                    current.description.orEmpty().trim().ifEmpty { null },
                    current.preset,
                    current.joinApproval,
                    current.historyVisible,
                    staffIds,
                    customerIds,
                )
                val groupId = result.group.id
                // A non-positive id counts as failure, since 0 in createdId means no pending
                // result.
                if (groupId <= 0) {
                    _state.update {
                        it.copy(creating = false, error = "The group could not be created. Please try again.")
                    }
                    return@launch
                }

                // The group now exists. Surface anyone skipped and a failed
                // photo upload without failing the whole create.
                val notes = mutableListOf<String>()
                // The skipped-member summary comes first, then the photo note, joined by a space
                // into one toast.
                newGroupSkippedText(result.skipped)?.let { notes.add(it) }
                val photoUri = current.photoUri
                // The photo is uploaded only once a valid group id exists, and its failure adds a
                // note instead of an error.
                if (photoUri != null && !uploadPhoto(groupId, photoUri)) {
                    notes.add("The photo could not be uploaded; you can add it in Group info.")
                }
                if (notes.isNotEmpty()) {
                    Toast.makeText(app, notes.joinToString(" "), Toast.LENGTH_LONG).show()
                }
                _state.update { it.copy(creating = false, createdId = groupId) }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope is not shown as a failed create by the handlers
                // below.
                throw e
            } catch (e: ApiException) {
                val msg = when {
                    // Status 0 is read as no response from the server.
                    e.status == 0 -> "No connection. Check your internet and try again."
                    e.code == "groups_disabled" -> "The owner has turned group chats off."
                    e.code == "groups_not_allowed" -> "The owner has not allowed you to create groups."
                    else -> e.message?.takeIf { it.isNotBlank() } ?: "The group could not be created."
                }
                // A 422 naming the "name" field returns the user to step 2 and shows the message
                // as nameError instead of the general error.
                val nameRejected = e.status == 422 &&
                    (e.errors?.has("name") == true)
                _state.update {
                    it.copy(
                        creating = false,
                        step = if (nameRejected) 2 else it.step,
                        nameError = if (nameRejected) msg else null,
                        error = if (nameRejected) null else msg,
                    )
                }
            } catch (e: Exception) {
                // Any other exception gets the same generic message as a non-positive id.
                _state.update {
                    it.copy(creating = false, error = "The group could not be created. Please try again.")
                }
            }
        }
    }

    /** Prepares and uploads the picked photo. Returns false on any failure (the group
     *  is already created). The prepared file is always removed afterwards. */
    private suspend fun uploadPhoto(groupId: Long, uriText: String): Boolean {
        // Preparation runs on the IO dispatcher; an exception or a null result both return false
        // without trying the upload.
        val prepared = try {
            withContext(Dispatchers.IO) { NewGroupPhoto.prepare(app, Uri.parse(uriText)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return false
        return try {
            app.api.uploadGroupPhoto(groupId, prepared, "image/jpeg")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        } finally {
            // runCatching keeps a failed delete from replacing the upload result.
            runCatching { prepared.delete() }
        }
    }
}
