/*
 * Handles each logout signal by clearing the app's session, resetting the update view model, and
 * setting the shared Compose state back to the home tab with login forced.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.App
import com.pelnotix.staff.ui.updates.UpdateViewModel
import kotlinx.coroutines.flow.FlowCollector

/** On logout: drop session state and show the login screen. */
internal class LoggedOutCollector(
  private val app: App,
  private val updateVm: UpdateViewModel,
  private val tab: MutableState<String>,
  private val loginExpired: MutableState<Boolean>,
  private val forceLogin: MutableState<Boolean>,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    app.onLoggedOut()
    updateVm.reset()
    tab.value = "home"
    // Marks the session as expired, kept separate from forceLogin.
    loginExpired.value = true
    forceLogin.value = true
  }
}
