package com.pelnotix.staff.ui.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.AccountInfo
import com.pelnotix.staff.data.ownerJoinLink
import com.pelnotix.staff.data.resetJoinLink
import com.pelnotix.staff.data.setJoinLinkEnabled
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The owner's join link: share it so staff can request to join, turn it off
 * when you need a pause, reset it if it leaks.
 */
class OwnerJoinLinkViewModel(application: Application) : AndroidViewModel(application) {
    val app: App = application as App

    /**
     * Casting fails with ClassCastException unless the manifest's application class is App.
     */
    private val _state = MutableStateFlow(OwnerJoinLinkState())
    val state: StateFlow<OwnerJoinLinkState> = _state

    /** The stored account of the signed-in owner. */
    val account: StateFlow<AccountInfo?> = app.store.accountFlow

    /**
     * tryEmit never suspends. With no collector, a toast is dropped, and it is also dropped once
     * four wait unread.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    init {
        load()
    }

    /** The business name from the stored account, falling back to the settings. */
    fun businessName(): String? {
        val account = app.store.account
        val biz = account?.business?.name
        if (!biz.isNullOrBlank()) return biz
        return app.store.settings.businessName
    }

    /** Initial load: fetch the link. */
    fun load() {
        // The spinner shows only while there is no link yet, so a reload over a shown link keeps
        // it on screen.
        _state.update { it.copy(loading = it.join == null, error = null) }
        viewModelScope.launch { fetch() }
    }

    /** Fetch the link again, e.g. after a failure. */
    fun refresh() {
        _state.update { it.copy(refreshing = true, error = null) }
        viewModelScope.launch { fetch() }
    }

    private suspend fun fetch() {
        val res = ownerV3Attempt { app.api.ownerJoinLink() }
        val join = res.getOrNull()
        val e = res.exceptionOrNull()
        // Keep whatever was showing before a background refresh failed.
        _state.update {
            it.copy(
                loading = false,
                refreshing = false,
                error = if (e != null && it.join == null) ownerV3Message(
                    e, "Could not load your join link. Check your connection."
                ) else null,
                join = join ?: it.join,
            )
        }
        // This reads the state after the merge above: a failure raises a toast only when a link is
        // still showing. Otherwise it goes to the error field instead.
        if (e != null && _state.value.join != null) _toasts.tryEmit(
            ownerV3Message(e, "Could not refresh. Check your connection.")
        )
    }

    /** Turn the link on or off, optimistic with a snap-back on failure. */
    fun setEnabled(on: Boolean) {
        val current = _state.value
        val join = current.join ?: return
        // No change while a toggle or reset is in flight, or if the link is already in the wanted
        // state.
        if (current.toggling || current.resetting || join.enabled == on) return
        _state.update { it.copy(join = join.copy(enabled = on), toggling = true) }
        viewModelScope.launch {
            val res = ownerV3Attempt { app.api.setJoinLinkEnabled(on) }
            val server = res.getOrNull()
            val e = res.exceptionOrNull()
            // A null result without an exception still counts as a failure.
            if (server != null) {
                _state.update { it.copy(toggling = false, join = server) }
                _toasts.tryEmit(
                    if (server.enabled) "Join link is on"
                    else "Join link is off. Nobody can use it now."
                )
            } else {
                // Snap the link back to the value it had before the toggle.
                _state.update { it.copy(toggling = false, join = it.join?.copy(enabled = join.enabled)) }
                // The snap-back sets the old enabled flag on whatever link is current, not the old
                // link object.
                _toasts.tryEmit(
                    if (e != null) ownerV3Message(e, "Could not save. Check your connection.")
                    else "Could not save."
                )
            }
        }
    }

    /**
     * Invalidate the old link and mint a new one.
     *
     * @param onDone called once the reset resolves either way.
     */
    fun reset(onDone: () -> Unit) {
        val current = _state.value
        // A failed reset keeps the previous link in the state.
        if (current.resetting || current.toggling || current.join == null) return
        _state.update { it.copy(resetting = true) }
        viewModelScope.launch {
            val res = ownerV3Attempt { app.api.resetJoinLink() }
            val server = res.getOrNull()
            val e = res.exceptionOrNull()
            if (server != null) {
                _state.update { it.copy(resetting = false, join = server) }
                _toasts.tryEmit("New link ready. The old link no longer works.")
            } else {
                _state.update { it.copy(resetting = false) }
                _toasts.tryEmit(
                    if (e != null) ownerV3Message(e, "Could not make a new link. Check your connection.")
                    else "Could not make a new link."
                )
            }
            // This runs on success and failure alike.
            onDone()
        }
    }
}
