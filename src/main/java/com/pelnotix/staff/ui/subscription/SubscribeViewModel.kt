/*
 * Drives the subscription screen by keeping one immutable SubscribeState in a StateFlow, which
 * actions replace with copies, and by sending one-off messages through the toasts flow. On
 * creation it shows any cached subscription from the account store and starts a load of the
 * subscription and its first history page. It keeps following account changes and realtime
 * subscription.updated events. Sending and cancelling a request both end by running load again, so
 * the screen shows the server's view. Busy flags such as sending, cancelling, proofPreparing and
 * historyLoadingMore make repeated calls return early while one is still running.
 */
package com.pelnotix.staff.ui.subscription

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.cancelSubscriptionRequest
import com.pelnotix.staff.data.mySubscription
import com.pelnotix.staff.data.mySubscriptionHistory
import com.pelnotix.staff.data.requestSubscription
import com.pelnotix.staff.media.ImageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException

class SubscribeViewModel(application: Application) : AndroidViewModel(application) {

    /** The running [load]; a new load cancels it. */
    private var loadJob: Job? = null

    /**
     * getApplication casts to App, so the manifest's application class must be App or this fails
     * at creation.
     */
    private val app = getApplication<App>()

    /**
     * Seeded from the cached account, so sub may be null until the first load or account update
     * arrives.
     */
    private val _state = MutableStateFlow(SubscribeState(sub = app.store.account?.subscription))
    val state: StateFlow<SubscribeState> = _state

    /**
     * tryEmit never suspends: up to four messages can wait for a slow collector, further ones are
     * dropped, and with no collector a message is lost.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    init {
        // A cached subscription can be shown right away.
        if (_state.value.sub != null) {
            // With a cached subscription, loading is cleared at once so the screen need not wait
            // for the network.
            _state.value = _state.value.copy(loading = false)
        }
        load(initial = true)
        viewModelScope.launch {
            app.store.accountFlow.collect { account ->
                val sub = account?.subscription
                // A null subscription never clears the shown one, and an equal one is skipped to
                // avoid redundant emissions.
                if (sub != null && sub != _state.value.sub) {
                    _state.value = _state.value.copy(loading = false, sub = sub)
                }
            }
        }
        viewModelScope.launch {
            app.realtime.events.collect { event ->
                if (event.type == "subscription.updated") reloadHistory()
            }
        }
    }

    /**
     * Reads the value current at call time, so coroutines keep changes made while they were
     * suspended instead of overwriting them with an old snapshot.
     */
    private fun update(change: (SubscribeState) -> SubscribeState) {
        _state.value = change(_state.value)
    }

    /**
     * Status 0, 429 and 5xx get fixed texts; other API errors show the server's message unless it
     * is blank or starts with "Request failed". For example, a 404 with message "Request failed
     * (404)" yields the fallback. Non-API errors always yield the fallback.
     */
    private fun messageOf(e: Exception, fallback: String): String {
        if (e is ApiException) {
            if (e.status == 0) return "No connection. Check your internet and try again."
            if (e.status == 429) return "Too many tries. Wait a little, then try again."
            if (e.status >= 500) return "The server had a problem. Try again in a moment."
            e.message?.takeIf { it.isNotBlank() && !it.startsWith("Request failed") }?.let { return it }
        }
        return fallback
    }

    /** Loads the subscription, then the first history page. */
    fun load(initial: Boolean = false) {
        // Only the newest load may finish, so an older result cannot overwrite a newer one.
        loadJob?.cancel()
        if (!initial) update { it.copy(refreshing = true) }
        loadJob = viewModelScope.launch {
            try {
                val me = app.api.mySubscription()
                update { it.copy(loading = false, error = null, sub = me) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // sub is not touched on error, so a cached subscription stays visible next to the
                // error.
                update { it.copy(loading = false, error = messageOf(e, "Could not load your subscription.")) }
            }
            // History is fetched even when the subscription call failed.
            try {
                val page = app.api.mySubscriptionHistory(1)
                update {
                    it.copy(
                        history = page.entries, historyLoaded = true, historyHasMore = page.hasMore,
                        historyPage = 1, historyError = null,
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                update { it.copy(historyLoaded = true, historyError = messageOf(e, "Could not load your history.")) }
            } finally {
                // Runs on success, failure and cancellation, so the loading and refreshing flags
                // are cleared in each case.
                update { it.copy(loading = false, refreshing = false) }
            }
        }
    }

    fun refresh() = load(initial = false)

    /** Re-fetches the first history page; called on realtime `subscription.updated` and by "Reload history". */
    fun reloadHistory() {
        // Not tied to loadJob, so it can overlap a load; whichever finishes last sets the history.
        // Failures leave the current list and historyError as they are.
        viewModelScope.launch {
            try {
                val page = app.api.mySubscriptionHistory(1)
                update {
                    it.copy(
                        history = page.entries, historyLoaded = true, historyHasMore = page.hasMore,
                        historyPage = 1, historyError = null,
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                // Best effort.
            }
        }
    }

    /** Appends the next history page; errors go to toasts. */
    fun loadMoreHistory() {
        val s = _state.value
        // Stops double requests and requests past the last page.
        if (!s.historyHasMore || s.historyLoadingMore) return
        update { it.copy(historyLoadingMore = true) }
        viewModelScope.launch {
            try {
                // Based on the snapshot: after page 1, next is 2. A failure leaves historyPage at
                // 1, so the next call asks for page 2 again.
                val next = s.historyPage + 1
                val page = app.api.mySubscriptionHistory(next)
                // Skip entries already in the list.
                update { current ->
                    val seen = current.history.mapTo(HashSet()) { it.id }
                    current.copy(
                        history = current.history + page.entries.filter { seen.add(it.id) },
                        historyHasMore = page.hasMore,
                        historyPage = next,
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _toasts.tryEmit(messageOf(e, "Could not load more."))
            } finally {
                update { it.copy(historyLoadingMore = false) }
            }
        }
    }

    fun onNoteChange(v: String) {
        // Clips to NOTE_MAX UTF-16 chars. Typing also clears the note and form errors.
        val clipped = v.take(NOTE_MAX)
        update { it.copy(note = clipped, noteError = null, formError = null) }
    }

    /**
     * Prepares the picked image off the main thread (1600px); a newer pick replaces and
     * deletes the earlier copy.
     */
    fun pickProof(uri: Uri) {
        // Picks made while one is being prepared are ignored.
        if (_state.value.proofPreparing) return
        update { it.copy(proofPreparing = true, formError = null) }
        viewModelScope.launch {
            try {
                val prepared = withContext(Dispatchers.IO) {
                    ImageUtil.prepare(app, uri, 1600)
                }
                if (prepared == null) {
                    update { it.copy(formError = "Could not read that picture. Try another one.") }
                } else {
                    // Read after preparing, so the path replaced is the one current now; the old
                    // file is deleted only after state points at the new one.
                    val old = _state.value.proofPath
                    update { it.copy(proofPath = prepared.file.absolutePath) }
                    if (old != null) deleteQuietly(old)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                update { it.copy(formError = "Could not read that picture. Try another one.") }
            } finally {
                update { it.copy(proofPreparing = false) }
            }
        }
    }

    fun removeProof() {
        val old = _state.value.proofPath
        update { it.copy(proofPath = null) }
        if (old != null) deleteQuietly(old)
    }

    private fun deleteQuietly(path: String) {
        try {
            // A false result from delete is ignored, as is any exception.
            File(path).delete()
        } catch (_: Exception) {
            // Best effort.
        }
    }

    /** First message for [name] in the server's field errors, or null. */
    private fun JSONObject?.fieldMessage(name: String): String? {
        // optJSONArray yields null for a missing or non-array field, and so does a null receiver.
        val arr = this?.optJSONArray(name) ?: return null
        return if (arr.length() > 0) arr.optString(0).takeIf { it.isNotBlank() } else null
    }

    fun send() {
        val s = _state.value
        // Waiting for proofPreparing keeps a send from going out without the picture still being
        // prepared.
        if (s.sending || s.proofPreparing) return
        update { it.copy(sending = true, noteError = null, formError = null) }
        viewModelScope.launch {
            try {
                // A proof path whose file no longer exists is sent as no proof, with a null
                // content type.
                val proofFile = s.proofPath?.let { File(it) }?.takeIf { it.exists() }
                app.api.requestSubscription(
                    s.note.trim().ifEmpty { null },
                    proofFile,
                    proofFile?.let { "image/jpeg" },
                )
                update { it.copy(note = "", proofPath = null) }
                // Deletes the path from the snapshot taken when sending started.
                s.proofPath?.let { deleteQuietly(it) }
                _toasts.tryEmit("Request sent. The owner will check it.")
                // Not an initial load, so refreshing is shown while the new state arrives.
                load()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ApiException) {
                when {
                    // Codes are checked before the status, so request_pending and
                    // subscription_disabled win over a 422 status. Both reload to show the current
                    // server state.
                    e.code == "request_pending" -> {
                        _toasts.tryEmit(
                            messageOf(e, "You already sent a request. Please wait for the owner.")
                        )
                        load()
                    }
                    e.code == "subscription_disabled" -> {
                        _toasts.tryEmit("Your business turned subscriptions off. You can chat as usual.")
                        load()
                    }
                    // With errors {"note":["Too long"]}, noteError is "Too long" and formError
                    // stays null. With no field errors, formError gets the server message or the
                    // fallback.
                    e.status == 422 -> {
                        val note = e.errors.fieldMessage("note")
                        val proof = e.errors.fieldMessage("proof")
                        update {
                            it.copy(
                                noteError = note,
                                formError = proof ?: if (note == null) messageOf(e, "Check the note and the picture.") else null,
                            )
                        }
                    }
                    else -> update { it.copy(formError = messageOf(e, "Could not send the request. Try again.")) }
                }
            } catch (e: Exception) {
                // Non-API failures show the fixed text, not the exception message.
                update { it.copy(formError = "Could not send the request. Try again.") }
            } finally {
                update { it.copy(sending = false) }
            }
        }
    }

    fun cancelPending() {
        // Returns quietly when there is no pending request to cancel.
        val request = _state.value.sub?.pendingRequest ?: return
        if (_state.value.cancelling) return
        update { it.copy(cancelling = true) }
        viewModelScope.launch {
            try {
                app.api.cancelSubscriptionRequest(request.id)
                _toasts.tryEmit("Request cancelled")
                load()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ApiException) {
                // 404: the request was already handled.
                _toasts.tryEmit(
                    if (e.status == 404) "The owner already handled this request."
                    else messageOf(e, "Could not cancel. Try again."),
                )
                // API errors reload so the screen matches the server. Other failures skip the
                // reload.
                load()
            } catch (e: Exception) {
                _toasts.tryEmit("Could not cancel. Try again.")
            } finally {
                update { it.copy(cancelling = false) }
            }
        }
    }

    override fun onCleared() {
        // Drop the unsent picture.
        _state.value.proofPath?.let { deleteQuietly(it) }
        super.onCleared()
    }

    companion object {
        const val NOTE_MAX = 300
    }
}
