package com.pelnotix.staff.ui.join

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.JoinPreviewInfo
import com.pelnotix.staff.data.joinPreview
import com.pelnotix.staff.data.joinRegister
import com.pelnotix.staff.push.Push
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Drives the join-a-business screen.
 *
 * Two steps share this view model: the code step looks a join link up and the account step
 * registers a new account against it. Both steps' state lives here so opening the screen
 * from a deep link can hand it a code.
 */
class JoinBizViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast assumes the manifest's application class is App; any other Application type throws
     * here.
     */
    private val app = getApplication<Application>() as App

    // Which code this screen was started with, so a second deep link to a new code resets it.
    private var started = false
    private var startedWith: String? = null

    // ---- Code step ---------------------------------------------------------------------

    /** What the user has typed or the link carried. */
    var codeInput by mutableStateOf("")
        private set
    var codeError by mutableStateOf<String?>(null)
        private set
    var previewing by mutableStateOf(false)
        private set

    // Guard: a change of code must not apply the result of a lookup made before it. The job
    // is kept so changeCode can cancel the running lookup outright.
    private var lookupToken = 0
    private var previewJob: Job? = null

    // ---- After a good code step --------------------------------------------------------

    /** The code the last lookup accepted. Registration uses this, not the input. */
    var code by mutableStateOf<String?>(null)
        private set
    var preview by mutableStateOf<JoinPreviewInfo?>(null)
        private set

    // ---- Account step ------------------------------------------------------------------

    var name by mutableStateOf("")
        private set
    var email by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set

    var nameError by mutableStateOf<String?>(null)
        private set
    var emailError by mutableStateOf<String?>(null)
        private set
    var passwordError by mutableStateOf<String?>(null)
        private set
    var formError by mutableStateOf<String?>(null)
        private set
    var registering by mutableStateOf(false)
        private set

    /** Called with the code this screen was opened with, `null` if there was none. */
    fun start(initialCode: String?) {
        val incoming = initialCode?.trim()?.takeIf { it.isNotEmpty() }
        // Repeat calls with no code or the same code change nothing, so recreating the screen
        // keeps its state. Only a different non-blank code restarts the lookup.
        if (started && (incoming == null || incoming == startedWith)) return
        // Never reset the screen while a registration is in flight.
        if (started && registering) return
        started = true
        if (incoming != null) {
            startedWith = incoming
            // Runs before the new input is set, so a running lookup for the old code is cancelled
            // and cannot apply its result over the new one.
            changeCode()
            codeInput = incoming
            codeError = null
            lookUp()
        }
    }

    fun onCodeChange(v: String) {
        // Input is cut to 300 characters. A pasted link whose code lies past that point will not
        // parse.
        codeInput = if (v.length > 300) v.take(300) else v
        codeError = null
    }

    fun lookUp() {
        // Only one lookup runs at a time. A second tap while one is running is ignored.
        if (previewing) return
        // Only a well-formed code taken from the input is ever sent.
        val parsed = joinBizCode(codeInput)
        if (parsed == null) {
            codeError = "That does not look like a join link. A join code has 12 letters and numbers."
            return
        }
        previewing = true
        codeError = null
        // Each lookup gets its own number. The checks below compare against it to tell whether
        // this lookup still owns the screen.
        val token = ++lookupToken
        previewJob = viewModelScope.launch {
            try {
                val info = app.api.joinPreview(parsed)
                // A newer lookup or changeCode owns the screen now; drop this result.
                if (token != lookupToken) return@launch
                // The parsed 12-character code is stored, not the raw input, so registration never
                // sends link text.
                code = parsed
                preview = info
            } catch (e: CancellationException) {
                // changeCode cancelled this lookup. Leave the screen as changeCode set it.
                throw e
            } catch (e: ApiException) {
                if (token != lookupToken) return@launch
                codeError = if (e.status == 404) {
                    "This join link is not valid or was turned off. Ask the business owner for a new link."
                } else {
                    connectionText(e, "Could not check this link. Try again.")
                }
            } catch (e: Exception) {
                if (token != lookupToken) return@launch
                codeError = "Could not check this link. Try again."
            } finally {
                // Only the current lookup clears the spinner. For a superseded one, changeCode or
                // the newer lookup already owns that flag.
                if (token == lookupToken) previewing = false
            }
        }
    }

    /** Back to the code field, keeping what was typed. */
    fun changeCode() {
        previewJob?.cancel()
        // Bumped as well as cancelled, so even a lookup that still returns after cancel fails the
        // token check.
        lookupToken++
        previewing = false
        code = null
        preview = null
        // A form error belongs to the old code and would be misleading after a new one.
        formError = null
    }

    fun onNameChange(v: String) {
        name = if (v.length > 60) v.take(60) else v
        nameError = null
        formError = null
    }

    fun onEmailChange(v: String) {
        email = if (v.length > 190) v.take(190) else v
        emailError = null
        formError = null
    }

    fun onPasswordChange(v: String) {
        password = if (v.length > 200) v.take(200) else v
        passwordError = null
        formError = null
    }

    /**
     * Register the account against the accepted code. On success mark onboarding done, hand
     * the session over, register the push token and call [onDone].
     */
    fun register(onDone: () -> Unit) {
        if (registering) return
        // Without a code accepted by a lookup there is nothing to register against, so the call
        // does nothing.
        val joinCode = code ?: return

        // All three fields are checked before returning, so every field error shows at once.
        var ok = true
        if (name.trim().length < 2) {
            nameError = "Enter your name (at least 2 letters)."
            ok = false
        }
        val emailValue = email.trim()
        // This is only a shape check: an '@' somewhere but not at either end. "a@b" passes and
        // "@b" fails. The server decides the rest.
        if (emailValue.isEmpty() || !emailValue.contains('@') || emailValue.startsWith("@") || emailValue.endsWith("@")) {
            emailError = "Enter a valid email address."
            ok = false
        }
        // Length counts the raw password, so spaces count toward the 8.
        if (password.length < 8) {
            passwordError = "Use at least 8 characters."
            ok = false
        }
        if (!ok) return

        // Set before launching, so a double tap is dropped by the guard above.
        registering = true
        formError = null

        viewModelScope.launch {
            try {
                app.api.joinRegister(joinCode, name.trim(), emailValue, password)
                // Clears the password from state as soon as the account exists.
                password = ""
                app.store.onboardingDone = true
                app.onLoggedIn()
                Push.registerCurrentToken(app)
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (e.status == 404) {
                    // The code is no longer valid. Send the user back to the code step with
                    // the message instead of leaving a form that can only fail.
                    code = null
                    preview = null
                    codeError = "This join link is not valid or was turned off. Ask the business owner for a new link."
                } else if (e.status == 422) {
                    // Per-field detail goes next to its field; without any, fall back to the
                    // message rather than the generic "Request failed".
                    nameError = fieldMessage(e.errors, "name")
                    emailError = fieldMessage(e.errors, "email")
                    passwordError = fieldMessage(e.errors, "password")
                    if (nameError == null && emailError == null && passwordError == null) {
                        formError = connectionText(e, "Check the details and try again.")
                    }
                } else {
                    formError = connectionText(e, "Could not create the account. Try again.")
                }
            } catch (e: Exception) {
                formError = "Could not create the account. Try again."
            } finally {
                // Runs on every path, including cancellation, so the form never stays locked.
                registering = false
            }
        }
    }

    private fun fieldMessage(errors: JSONObject?, key: String): String? {
        // The expected shape maps each field to an array of messages, and only the first is shown.
        // {"email":["taken","x"]} gives "taken". A missing, empty or blank entry gives null.
        val arr = errors?.optJSONArray(key) ?: return null
        if (arr.length() == 0) return null
        return arr.optString(0).takeIf { it.isNotBlank() }
    }

    /**
     * Status 0 means no response arrived. A server message is used only when it is non-blank and
     * not the generic "Request failed…" text.
     */
    private fun connectionText(e: ApiException, fallback: String): String = when {
        e.status == 0 -> "No connection. Check your internet and try again."
        e.status == 429 -> "Too many tries. Wait a minute, then try again."
        e.status >= 500 -> "The server had a problem. Try again in a moment."
        else -> e.message?.takeIf { it.isNotBlank() && !it.startsWith("Request failed") } ?: fallback
    }
}
