/*
 * Backs the profile screen: the signed-in user, the notification tone and sound choice, avatar
 * upload, name and password edits, a diagnostics report and sign-out. Each long action sets its
 * busy flag, launches on viewModelScope and clears the flag in a finally block, or after the last
 * step in sign-out. The flag also turns a second call into a no-op while the first is still
 * running. Results go out as toasts through a buffered shared flow, as dialogError for the open
 * profile dialog, or through the caller's callback. Creating the model starts a profile refresh.
 */
package com.pelnotix.staff.ui.me

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.User
import com.pelnotix.staff.media.Sounds
import com.pelnotix.staff.push.Notifier
import com.pelnotix.staff.push.Push
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MeViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()

    /**
     * Read straight from the store's flow; refresh() discards what me() returns, so the screen
     * sees only what the store publishes.
     */
    val user: StateFlow<User?> = app.store.userFlow
    var tone by mutableStateOf(app.store.effectiveTone)
        private set
    /**
     * True only when the store holds an explicit tone; pickTone sets it, and nothing here clears
     * it.
     */
    var customTone by mutableStateOf(app.store.tone != null)
        private set
    var soundOn by mutableStateOf(app.store.soundOn)
        private set
    var signingOut by mutableStateOf(false)
        private set
    var uploading by mutableStateOf(false)
        private set
    var savingProfile by mutableStateOf(false)
        private set
    var diagBusy by mutableStateOf(false)
        private set

    /**
     * Error line shown inside the open profile dialog, separate from the toasts.
     */
    var dialogError by mutableStateOf<String?>(null)

    /**
     * True while a profile refresh is running.
     */
    var refreshing by mutableStateOf(false)
        private set

    /**
     * Set when the last profile refresh failed; cleared when one succeeds.
     */
    var profileError by mutableStateOf<String?>(null)
        private set
    /**
     * tryEmit never suspends. With no replay, a message sent while nothing collects is lost, and a
     * fifth unread message behind a slow collector is dropped.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    init {
        // Load the latest profile as soon as the model is created.
        refresh()
    }

    fun refresh() {
        // A refresh already in flight wins; this call does nothing rather than queueing a second
        // request.
        if (refreshing) return
        refreshing = true
        viewModelScope.launch {
            try {
                app.api.me()
                // Re-read the tone preference in case it changed elsewhere.
                tone = app.store.effectiveTone
                profileError = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                profileError = "Could not refresh your profile. Check your connection."
            } finally {
                refreshing = false
            }
        }
    }

    fun pickTone(t: String) {
        // The store is written first so effectiveTone and the channel setup below read the new
        // choice.
        app.store.tone = t
        tone = app.store.effectiveTone
        customTone = true
        Notifier.ensureChannels(app, app.store)
        Push.updateChannel(app)
        // Play the picked tone so it can be heard right away.
        Sounds.playTone(app, app.store, t, true)
    }

    fun setSound(on: Boolean) {
        app.store.soundOn = on
        soundOn = on
        Notifier.ensureChannels(app, app.store)
        Push.updateChannel(app)
        // The preview plays only when sound is turned on, using the stored effective tone.
        if (on) Sounds.playTone(app, app.store, app.store.effectiveTone, true)
    }

    fun uploadAvatar(uri: Uri) {
        if (uploading) return
        uploading = true
        viewModelScope.launch {
            try {
                // Decoding runs on the IO dispatcher. A null result means the picture could not be
                // prepared. The return still passes through the outer finally, so uploading is
                // reset.
                val file = withContext(Dispatchers.IO) { AvatarUtil.prepare(app, uri) } ?: run {
                    _toasts.tryEmit("Could not read that picture. Try another one.")
                    return@launch
                }
                // The inner finally deletes the temporary file on success or failure, before any
                // outer catch emits its toast.
                try {
                    app.api.uploadAvatar(file, "image/jpeg")
                    _toasts.tryEmit("Profile picture updated")
                } finally {
                    // Remove the temporary file prepared for the upload.
                    file.delete()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // Show the server's own message when there is one.
                _toasts.tryEmit(e.message ?: "Could not upload the picture.")
            } catch (e: Exception) {
                _toasts.tryEmit("Could not upload the picture. Check your connection.")
            } finally {
                uploading = false
            }
        }
    }

    fun saveName(name: String, onDone: () -> Unit) {
        if (savingProfile) return
        savingProfile = true
        dialogError = null
        viewModelScope.launch {
            try {
                app.api.updateProfile(name = name)
                _toasts.tryEmit("Name saved")
                // onDone runs only after a successful save, so on failure the dialog stays open
                // and shows dialogError.
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // If the server exception carries no message, this clears the error line instead
                // of showing one.
                dialogError = e.message
            } catch (e: Exception) {
                dialogError = "Could not save. Check your connection."
            } finally {
                savingProfile = false
            }
        }
    }

    // Sends only the password fields; the name is passed as null.
    fun changePassword(current: String, newPassword: String, onDone: () -> Unit) {
        if (savingProfile) return
        savingProfile = true
        dialogError = null
        viewModelScope.launch {
            try {
                // A non-null current password and new password with a null name ask the server for
                // a password change only.
                app.api.updateProfile(null, current, newPassword)
                _toasts.tryEmit("Password changed. Your other phones were signed out.")
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                dialogError = e.message
            } catch (e: Exception) {
                dialogError = "Could not save. Check your connection."
            } finally {
                savingProfile = false
            }
        }
    }

    /**
     * Builds the diagnostics text and hands it, or an error line, to [onReady].
     */
    fun buildDiagnostics(onReady: (String) -> Unit) {
        if (diagBusy) return
        diagBusy = true
        viewModelScope.launch {
            // The finally clears diagBusy before onReady runs, and onReady always gets a string,
            // either the report or the fallback line.
            val text = try {
                MeDiagnostics.build(app)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Could not collect the diagnostics."
            } finally {
                diagBusy = false
            }
            onReady(text)
        }
    }

    fun signOut(onDone: () -> Unit) {
        if (signingOut) return
        signingOut = true
        viewModelScope.launch {
            // Unregister push before logging out; either step may fail without
            // stopping the local sign-out.
            try {
                // Push is unregistered while the session still exists, before the server logout.
                Push.unregister(app)
            } catch (e: Exception) {
                // Ignored; the local sign-out below still runs.
            }
            try {
                app.api.logout()
            } catch (e: Exception) {
                // Ignored; the local sign-out below still runs.
            }
            // Local state is cleared whether or not either remote call succeeded. The busy flag
            // drops before onDone, so the caller sees an idle model.
            app.store.clearSession()
            app.onLoggedOut()
            signingOut = false
            onDone()
        }
    }
}
