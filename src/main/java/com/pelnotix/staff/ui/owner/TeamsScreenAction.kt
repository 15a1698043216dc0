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

/**
 * Create-dialog confirm: while [enabled], checks the trimmed name like TeamCreateDialog, then
 * closes the dialog and hands the name and the first swatch to [onAction].
 */
internal fun teamsScreenLambda9(
    enabled: Boolean,
    onAction: (String, String) -> Unit,
    showName: MutableState<Boolean>,
    newName: MutableState<String>,
    nameError: MutableState<String?>,
) {
    if (!enabled) return
    val trimmed = newName.value.trim()
    if (trimmed.length < 2) {
        nameError.value = "Enter a team name."
        return
    }
    nameError.value = null
    showName.value = false
    onAction(trimmed, com.pelnotix.staff.data.CustomerGroup.SWATCHES[0])
}
