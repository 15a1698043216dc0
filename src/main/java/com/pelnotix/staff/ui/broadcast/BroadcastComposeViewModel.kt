/*
 * Holds the form state for composing a broadcast and sends it through app.api. On creation it
 * starts two independent loads: one fetches the customer count, and the other fetches groups and
 * then, for owners only, teams. audienceLoading is cleared once that second load ends, and a
 * preset group waits for that moment. The audience key decides whether teamId or groupId is sent,
 * and audienceReady gates send. A picked photo is shrunk on the IO dispatcher into a file that
 * this view model deletes when it is replaced, removed, sent successfully or cleared.
 */
package com.pelnotix.staff.ui.broadcast

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.CustomerGroup
import com.pelnotix.staff.data.Team
import com.pelnotix.staff.data.groups
import com.pelnotix.staff.data.teams
import com.pelnotix.staff.media.ImageUtil
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compose state for a new broadcast. Staff teams are only loaded for owners.
 */
class BroadcastComposeViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()
    /**
     * Read once at construction, so a later change to the stored user does not change which
     * audiences or loads apply.
     */
    val isOwner: Boolean = app.store.user?.isOwner == true

    var title by mutableStateOf("")
    var body by mutableStateOf("")
    /** Prepared (shrunk) photo, or null when the broadcast has no image. */
    var photo by mutableStateOf<File?>(null)
        private set
    /** Whether the broadcast is also sent as a push; on by default. */
    var sendPush by mutableStateOf(true)

    /** "all_customers" | "my_customers" | "group" | "team_customers" | "team_staff". */
    var audience by mutableStateOf(if (app.store.user?.isOwner == true) "all_customers" else "my_customers")
        private set
    var teamId by mutableStateOf<Long?>(null)
        private set
    var groupId by mutableStateOf<Long?>(null)
        private set
    var groups by mutableStateOf<List<CustomerGroup>>(emptyList())
        private set
    var teams by mutableStateOf<List<Team>>(emptyList())
        private set
    var audienceLoading by mutableStateOf(true)
        private set
    var sending by mutableStateOf(false)
        private set
    var preparing by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var customers by mutableStateOf<Int?>(null)
        private set

    init {
        viewModelScope.launch {
            // Any failure except cancellation is swallowed and leaves customers null; cancellation
            // is rethrown so clearing the scope still stops the coroutine.
            try { customers = app.api.stats().customers } catch (e: CancellationException) { throw e
            } catch (_: Exception) {}
        }
        viewModelScope.launch {
            // A failed load leaves groups empty, so choosing "group" finds no first group and
            // audienceReady stays false.
            try { groups = app.api.groups() } catch (e: CancellationException) { throw e
            } catch (_: Exception) {}
            // Both branches clear audienceLoading before applyPresetIfReady, otherwise a waiting
            // preset would never be applied.
            if (!isOwner) { // teams are only loaded for owners
                audienceLoading = false
                applyPresetIfReady()
                return@launch
            }
            try { teams = app.api.teams() } catch (e: CancellationException) { throw e
            } catch (_: Exception) {}
            audienceLoading = false
            applyPresetIfReady()
        }
    }

    /**
     * Preselects a group as the audience. Applied once, after the audience lists have loaded.
     */
    private var presetGroupId: Long? = null
    private var presetDone = false
    /**
     * Null and non-positive ids are ignored, as are calls after a preset was applied. While lists
     * are loading, the id is only stored and the init coroutine applies it later.
     */
    fun usePresetGroup(id: Long?) {
        if (presetDone || id == null || id <= 0) return
        presetGroupId = id
        applyPresetIfReady()
    }
    private fun applyPresetIfReady() {
        val g = presetGroupId ?: return
        // The preset is applied at most once, and a later user choice is never overwritten by it.
        if (presetDone || audienceLoading) return
        presetDone = true
        audience = "group"
        groupId = g
    }

    /** Whether the current audience selection is complete enough to send to. */
    val audienceReady: Boolean
        get() = when (audience) {
            "team_customers", "team_staff" -> teamId != null
            "group" -> groupId != null
            else -> true
        }

    fun selectAudience(key: String) {
        audience = key
        error = null
        // A group or team already chosen is kept when switching back. If none was chosen, the
        // first loaded item is picked, or null when the list is empty.
        if (key == "group" && groupId == null) groupId = groups.firstOrNull()?.id
        if ((key == "team_customers" || key == "team_staff") && teamId == null)
            teamId = teams.firstOrNull()?.id
    }

    fun selectGroup(id: Long) { groupId = id }
    fun selectTeam(id: Long) { teamId = id }

    val selectedGroup: CustomerGroup? get() = groups.firstOrNull { it.id == groupId }
    val selectedTeam: Team? get() = teams.firstOrNull { it.id == teamId }

    /** Shrinks the picked photo off the main thread and keeps it for sending. */
    fun pickPhoto(uri: Uri) {
        // A second pick while one is being prepared is dropped.
        if (preparing) return
        preparing = true
        error = null
        viewModelScope.launch {
            val prepared = withContext(Dispatchers.IO) {
                ImageUtil.prepare(app, uri, 1600)
            }
            // On failure the previous photo is kept unchanged.
            if (prepared == null) {
                error = "Could not read that picture. Try another one."
            } else {
                // The old prepared file is deleted before being replaced so unused files do not
                // pile up.
                photo?.delete()
                photo = prepared.file
            }
            preparing = false
        }
    }

    fun removePhoto() {
        photo?.delete()
        photo = null
    }

    fun send(onDone: () -> Unit) {
        if (sending) return
        // A body of only whitespace counts as empty, and a blank title is sent as null.
        val b = body.trim()
        if (b.isEmpty()) { error = "Write a message first."; return }
        if (!audienceReady) { error = "Choose who should get it."; return }
        sending = true
        error = null
        // Values are captured before launching so edits made during the request do not change what
        // is sent. For example, audience "group" with a teamId of 5 left from an earlier choice
        // sends team null and the current groupId.
        val file = photo
        val aud = audience
        val teamForAudience = if (aud == "team_customers" || aud == "team_staff") teamId else null
        val groupForAudience = if (aud == "group") groupId else null
        viewModelScope.launch {
            try {
                app.api.createBroadcast(
                    title.trim().ifEmpty { null }, b, file,
                    file?.let { "image/jpeg" }, sendPush, aud, teamForAudience, groupForAudience,
                )
                // Only a successful send deletes the file and clears the form; a failure keeps
                // everything for a retry.
                file?.delete()
                photo = null
                title = ""; body = ""
                onDone()
            } catch (e: CancellationException) { throw e
            } catch (e: ApiException) { error = e.message
            } catch (_: Exception) {
                error = "Could not send. Check your connection and try again."
            } finally {
                // Runs on success, error and cancellation, so the send button is always
                // re-enabled.
                sending = false
            }
        }
    }

    override fun onCleared() {
        // Deletes the prepared photo that was never sent when the view model goes away.
        photo?.delete()
        super.onCleared()
    }
}
