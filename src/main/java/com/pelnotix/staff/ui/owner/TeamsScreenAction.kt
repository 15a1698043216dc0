package com.pelnotix.staff.ui.owner

import androidx.compose.runtime.MutableState

/**
 * Callable object that passes its captured values to teamsScreenLambda9 each time it is invoked.
 */
internal class TeamsScreenAction(
    val enabled: Boolean,
    val onAction: (String, String) -> Unit,
    val showName: MutableState<Boolean>,
    val newName: MutableState<String>,
    val nameError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = teamsScreenLambda9(enabled, onAction, showName, newName, nameError)
}
