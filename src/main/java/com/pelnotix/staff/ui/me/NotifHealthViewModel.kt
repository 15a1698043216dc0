package com.pelnotix.staff.ui.me

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.PushTestResult
import com.pelnotix.staff.push.NotifCheck
import com.pelnotix.staff.push.Notifier
import com.pelnotix.staff.push.Push
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs the checks (pure, safe to recompute), the register-again call, and
 *  the test push, holding the results for the screen to show. */
class NotifHealthViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()

    private val _state = MutableStateFlow(
        NotifHealthUiState(NotifCheck.all(app, app.store), app.store.lastRegisteredAt)
    )
    val state: StateFlow<NotifHealthUiState> = _state

    init {
        // A real push landing AFTER the server test proves the whole chain
        // ends on this phone.
        viewModelScope.launch {
            app.lastTestPush.collect { receivedAt ->
                val cur = _state.value
                // Only a push at or after the server test's start counts, so an older push never
                // marks this test as received. testStartedAt is 0 until a test starts.
                val isNew = receivedAt > 0 && cur.testStartedAt > 0 &&
                    receivedAt >= cur.testStartedAt
                if (isNew) _state.update { it.copy(testArrivedAt = receivedAt) }
            }
        }
    }

    /** Re-read the checks and the last registration time. */
    fun refresh() {
        _state.update {
            it.copy(checks = NotifCheck.all(app, app.store),
                lastRegisteredAt = app.store.lastRegisteredAt)
        }
    }

    /** User pressed "Recreate channels". */
    fun recreateChannels() {
        Notifier.ensureChannels(app, app.store)
        refresh()
    }

    /** User pressed "Turn sound on": save it, recreate the channels, then
     *  push the channel state to the server. */
    fun turnSoundOn() {
        // The setting is saved before ensureChannels, which is handed the store.
        app.store.soundOn = true
        Notifier.ensureChannels(app, app.store)
        Push.updateChannel(app)
        refresh()
    }

    /** One tap: register this phone with the server again (see Push.register). */
    fun registerAgain() {
        // The flag is set before the launch, so a second tap in the same frame returns here.
        if (_state.value.registering) return
        _state.update { it.copy(registering = true, registerMessage = null) }
        viewModelScope.launch {
            val problem = withContext(Dispatchers.IO) {
                // Cancellation is rethrown so leaving the screen stops the call instead of showing
                // an error. A null result means success.
                try { Push.register(app) } catch (e: CancellationException) { throw e }
                catch (e: Exception) { "Something went wrong. Try again." }
            }
            // Re-read first so the new registration time shows with the result.
            refresh()
            _state.update {
                it.copy(
                    registering = false,
                    registerOk = problem == null,
                    registerMessage = problem ?: "This phone is registered with the server.",
                )
            }
        }
    }

    /** Ask the server to push a test to this account's phones, and read the
     *  result in plain words (see [explain]). */
    fun sendServerTest() {
        if (_state.value.testing) return
        _state.update {
            // Clearing testArrivedAt and stamping the start time keeps a push from an earlier
            // test from counting for this one.
            it.copy(testing = true, testResult = null, testMessage = null, testGood = false,
                testStartedAt = System.currentTimeMillis(), testArrivedAt = 0)
        }
        viewModelScope.launch {
            try {
                val r = app.api.pushTest(app.store.fcmToken)
                val (ok, words) = explain(r)
                _state.update { it.copy(testing = false, testResult = r, testMessage = words, testGood = ok) }
            } catch (e: CancellationException) { throw e }
            catch (e: ApiException) {
                _state.update {
                    it.copy(testing = false, testMessage = e.message ?: "The test failed.", testGood = false)
                }
            } catch (e: Exception) {
                _state.update { it.copy(testing = false, testMessage = "Could not reach the server.", testGood = false) }
            }
        }
    }

    /** Post a test notification on THIS phone (no server involved). */
    fun localTest() {
        // A throw is treated like a blocked post.
        val posted = try { Notifier.showTest(app, app.store) } catch (e: Exception) { false }
        _state.update {
            it.copy(
                localGood = posted,
                localMessage = if (posted)
                    "Test notification posted. You should see it and hear the sound. If you see it but hear nothing, check the sound line above and the phone volume."
                else
                    "Android is blocking notifications for this app. Use Allow notifications above.",
            )
        }
    }

    /** The server's answer in plain words: (ok, message). */
    private fun explain(r: PushTestResult): Pair<Boolean, String> = when {
        // The order matters: each branch assumes the ones above did not match. A blank error falls
        // back to the default text.
        !r.fcmConfigured -> false to
            "Push is not set up on the server. ${r.error?.ifBlank { null } ?: "The Firebase key file is missing."} Ask your admin to fix it."
        r.devices == 0 -> false to
            "The server does not know any phone for your account yet. Tap Register this phone again, then test again."
        r.thisDeviceRegistered == false -> {
            // Here devices counts only other phones, e.g. 2 gives "2 other phones".
            val others = if (r.devices == 1) "1 other phone" else "${r.devices} other phones"
            false to ("The server does not have THIS phone registered (it knows $others). " +
                (if (r.sent > 0) "The test went to those instead. " else "") +
                "Tap Register this phone again, then test again.")
        }
        // Every send failed. The partial case (e.g. sent 2, failed 1) is the next line.
        r.failed > 0 && r.sent == 0 -> false to ("Google could not deliver the test. ${r.error ?: "Unknown error."}")
        r.failed > 0 -> false to ("Sent to ${r.sent} phone(s) but failed for ${r.failed}. ${r.error ?: ""}")
        r.sent > 0 -> true to ("Sent to ${r.sent} phone(s). Now put the app in the background: the notification should appear within a few seconds.")
        else -> false to (r.error ?: "Nothing was sent.")
    }
}
