/*
 * Runs the in-app update flow: it asks the server for the latest release, downloads its package
 * with throttled progress reports, and hands the file to the system installer. All UI state is one
 * immutable UpdateUiState held in a StateFlow and replaced through copy, so each step changes only
 * its own fields. A check must first store a release, because startDownload does nothing without
 * one. A successful download calls installNow by itself. Realtime events are passed on to a
 * collector built with this view model.
 */
package com.pelnotix.staff.ui.updates

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.Release
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.ui.UpdateEventCollector
import com.pelnotix.staff.ui.security.SecurityState
import com.pelnotix.staff.update.UpdateException
import com.pelnotix.staff.update.Updater
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state
    private val events = UpdateEventCollector(this)

    /** Realtime events from AppRoot; a published release triggers a quiet check. */
    suspend fun onRealtimeEvent(event: RtEvent) = events.emit(event)

    /** Fetch the latest release and record whether it is newer than the installed build. */
    fun check(auto: Boolean) {
        // A check cannot overlap another check, and a check asked for during a download is
        // ignored.
        if (_state.value.checking || _state.value.downloading) return
        _state.update { it.copy(checking = true, error = null) }
        viewModelScope.launch {
            try {
                val release = app.api.latestRelease()
                val newer = Updater.isNewer(release)
                // An auto check opens the dialog only for a newer release that is mandatory or
                // whose versionCode differs from the last dismissed one. With 41 dismissed, an
                // optional 41 opens no dialog, but 42 does.
                val showDialog = auto && newer && release != null &&
                    (release.requireUpdate ||
                        app.store.dismissedUpdateCode != release.versionCode)
                // OR-ing with the current flag keeps a dialog that is already open visible, even
                // when this check would not open it.
                _state.update {
                    it.copy(
                        checking = false,
                        checkedOnce = true,
                        release = release,
                        newer = newer,
                        dialogVisible = it.dialogVisible || showDialog
                    )
                }
            } catch (e: ApiException) {
                // Failures in auto checks are silent, and only manual checks show a message.
                _state.update { it.copy(checking = false, error = if (auto) null else e.message) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(checking = false, error = if (auto) null else "Could not check for updates.")
                }
            }
        }
    }

    fun startDownload() {
        val release = _state.value.release ?: return
        if (_state.value.downloading) return
        _state.update {
            it.copy(
                error = null,
                downloading = true,
                progress = 0f,
                downloaded = null,
                needsPermission = false
            )
        }
        viewModelScope.launch {
            try {
                var lastReported = 0f
                // The callback compares each fraction with the last published one. After 0.10 is
                // published, 0.105 is dropped and 0.11 is published, which limits how often state
                // is emitted.
                val file = Updater.download(app, release) { fraction ->
                    // Only publish progress after at least a 1% change, or on completion.
                    if (fraction - lastReported >= 0.01f || fraction >= 1f) {
                        lastReported = fraction
                        _state.update { it.copy(progress = fraction) }
                    }
                }
                _state.update { it.copy(downloading = false, progress = 1f, downloaded = file) }
                installNow()
            } catch (e: CancellationException) {
                // The exception is rethrown so that cancelling the coroutine does not reach the
                // generic catch and turn into an error message.
                throw e
            } catch (e: UpdateException) {
                _state.update { it.copy(downloading = false, error = e.message) }
            } catch (e: ApiException) {
                _state.update { it.copy(downloading = false, error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(downloading = false, error = "Download failed. Try again.") }
            }
        }
    }

    fun installNow() {
        val file = _state.value.downloaded ?: return
        // The package installer is opened outside the app.
        SecurityState.markExternalLaunch()
        val launched = Updater.install(app, file)
        // A failed launch is put down to a missing permission only when the app cannot request
        // package installs. In that case the UI asks for the permission instead of showing the
        // installer error.
        val needsPermission = !launched && !app.packageManager.canRequestPackageInstalls()
        _state.update {
            it.copy(
                needsPermission = needsPermission,
                error = if (launched || needsPermission) it.error else "Could not open the installer."
            )
        }
    }

    fun dismissDialog() {
        // A mandatory update can't be dismissed.
        val release = _state.value.release
        if (release?.requireUpdate == true) return
        // Storing the versionCode stops later auto checks from reopening the dialog for this same
        // release.
        if (release != null) app.store.dismissedUpdateCode = release.versionCode
        _state.update { it.copy(dialogVisible = false) }
    }

    fun reset() {
        // The whole state is replaced, which drops the release, the downloaded file and the dialog
        // flag. A job that is still running keeps applying its updates to the new state.
        _state.value = UpdateUiState()
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }
}
