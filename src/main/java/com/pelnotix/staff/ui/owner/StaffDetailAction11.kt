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
