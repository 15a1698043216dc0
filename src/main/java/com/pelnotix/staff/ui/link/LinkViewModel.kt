package com.pelnotix.staff.ui.link

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the link screen. [load] fetches the link on entry and only shows the
 * loading state when no [LinkUiState.data] is cached yet; [refresh] re-fetches
 * without clobbering the visible data. [setOnline] is optimistic (snap to the new
 * state, revert on failure) while [save] waits for the server's response.
 */
class LinkViewModel(application: Application) : AndroidViewModel(application) {
	private val app = getApplication<App>()

	private val _state = MutableStateFlow(
		LinkUiState(online = app.store.user?.manualOnline ?: true)
	)
	val state: StateFlow<LinkUiState> = _state

	/**
	 * tryEmit never suspends; up to 4 toasts wait for a slow collector, extras are dropped, and
	 * with no collector they are lost.
	 */
	private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
	val toasts: SharedFlow<String> = _toasts

	init { load() }

	fun load() {
		_state.update { it.copy(loading = it.data == null, error = null) }
		viewModelScope.launch { fetch() }
	}

	/** Re-fetches without flipping [LinkUiState.loading], so the current data
	 *  stays on screen. No-op if a refresh is already in flight. */
	fun refresh() {
		if (_state.value.refreshing) return
		_state.update { it.copy(refreshing = true, error = null) }
		viewModelScope.launch { fetch() }
	}

	private suspend fun fetch() {
		try {
			val data = app.api.myLink()
			_state.update {
				it.copy(
					loading = false,
					error = null,
					data = data,
					online = app.store.user?.manualOnline ?: it.online,
					refreshing = false,
				)
			}
		} catch (e: CancellationException) {
			// Rethrow cancellation so a cleared viewModelScope ends the coroutine instead of
			// falling into the generic handler below and touching state.
			throw e
		} catch (e: ApiException) {
			_state.update {
				it.copy(loading = false, error = if (it.data == null) e.message else null, refreshing = false)
			}
			// With data already on screen, the failure surfaces as a toast and error stays null;
			// the full-screen error is only for a first load.
			if (_state.value.data != null) _toasts.tryEmit(e.message ?: "Could not refresh.")
		} catch (_: Exception) {
			_state.update {
				it.copy(
					loading = false,
					error = if (it.data == null) "Could not load your link." else null,
					refreshing = false,
				)
			}
			if (_state.value.data != null) _toasts.tryEmit("Could not refresh. Check your connection.")
		}
	}

	/** Sends the whole settings block in one request. */
	fun save(useDefault: Boolean, welcome: String, starters: List<String>, away: String) {
		// Ignores repeat taps while a save is in flight.
		if (_state.value.saving) return
		_state.update { it.copy(saving = true) }
		viewModelScope.launch {
			try {
				val data = app.api.saveLink(useDefault, welcome, starters, away)
				_state.update { it.copy(data = data, saving = false) }
				_toasts.tryEmit("Saved")
			} catch (e: CancellationException) {
				throw e
			} catch (e: ApiException) {
				_state.update { it.copy(saving = false) }
				_toasts.tryEmit(e.message ?: "Could not save.")
			} catch (_: Exception) {
				_state.update { it.copy(saving = false) }
				_toasts.tryEmit("Could not save. Check your connection.")
			}
		}
	}

	/** Optimistic: flips the switch immediately, then applies the server's returned
	 *  value on success, or goes back to the pre-tap value on failure - the settings
	 *  section (data) is left untouched either way. */
	fun setOnline(online: Boolean) {
		// Captured before the optimistic flip so a failure restores the pre-tap value.
		val previous = _state.value.online
		_state.update { it.copy(online = online, settingOnline = true) }
		viewModelScope.launch {
			try {
				val user = app.api.setOnline(online)
				_state.update { it.copy(online = user.manualOnline, settingOnline = false) }
			} catch (e: CancellationException) {
				throw e
			} catch (_: Exception) {
				_state.update { it.copy(online = previous, settingOnline = false) }
				_toasts.tryEmit("Could not change your status.")
			}
		}
	}
}
