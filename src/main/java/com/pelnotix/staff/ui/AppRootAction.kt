/*
 * Bundles the app, an update view model and three Compose states into a no-argument function
 * object that fits any () -> Unit callback slot.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.App
import com.pelnotix.staff.ui.updates.UpdateViewModel

class AppRootAction(
    private val app: App,
    private val model: UpdateViewModel,
    private val stateOne: MutableState<*>,
    private val stateTwo: MutableState<*>,
    private val stateThree: MutableState<*>,
) : () -> Unit {
    public override fun invoke() {
    }
}
