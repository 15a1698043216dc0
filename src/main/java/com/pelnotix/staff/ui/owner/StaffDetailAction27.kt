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
