package com.pelnotix.staff.ui.owner

import androidx.compose.runtime.MutableState

/** Click handler that forwards the entered password and dialog state to the staff detail screen. */
class StaffDetailAction27(
    private val enabled: Boolean,
    private val password: String,
    private val resetState: (String) -> Unit,
    private val confirmReset: MutableState<Boolean>,
    private val visible: MutableState<Boolean>
) : () -> Unit {
    /**
     * The password is captured when this is built, so a new instance is needed whenever the
     * entered text changes.
     */
    override fun invoke() {
        staffDetailLambda27(enabled, password, resetState, confirmReset, visible)
    }
}

/**
 * Confirms the password reset: hands [password] to [resetState], then closes the confirmation and
 * hides the password again. Does nothing while [enabled] is false.
 */
internal fun staffDetailLambda27(
    enabled: Boolean,
    password: String,
    resetState: (String) -> Unit,
    confirmReset: MutableState<Boolean>,
    visible: MutableState<Boolean>,
) {
    if (!enabled) return
    resetState(password)
    confirmReset.value = false
    visible.value = false
}
