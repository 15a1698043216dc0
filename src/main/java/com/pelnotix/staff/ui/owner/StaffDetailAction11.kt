package com.pelnotix.staff.ui.owner

import androidx.compose.runtime.MutableState

/** Click handler that forwards its captured values to the staff detail screen. */
class StaffDetailAction11(
    private val enabled: Boolean,
    private val onAction: (String, String) -> Unit,
    private val visible: MutableState<Boolean>,
    private val confirmAction: MutableState<String?>,
    private val confirmReset: MutableState<Boolean>
) : () -> Unit {
    /**
     * Passes the captured values unchanged; what a click does is decided entirely by
     * staffDetailLambda11.
     */
    override fun invoke() {
        staffDetailLambda11(enabled, onAction, visible, confirmAction, confirmReset)
    }
}

/**
 * Runs the action waiting for confirmation, with an empty note, and closes the confirm state.
 * Does nothing while [enabled] is false or when no action waits.
 */
internal fun staffDetailLambda11(
    enabled: Boolean,
    onAction: (String, String) -> Unit,
    visible: MutableState<Boolean>,
    confirmAction: MutableState<String?>,
    confirmReset: MutableState<Boolean>,
) {
    if (!enabled) return
    val action = confirmAction.value ?: return
    confirmAction.value = null
    confirmReset.value = false
    visible.value = false
    onAction(action, "")
}
