package com.pelnotix.staff.ui.groups

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.CustomerRow

/** Per-row remove action — marks this row as the one being removed. */
internal class RemoveRowAction(
    private val row: CustomerRow,
    private val removing: MutableState<CustomerRow?>,
) : () -> Unit {
    /**
     * Only records the pending row and replaces any earlier one. Nothing is removed here.
     */
    override fun invoke() {
        removing.value = row
    }
}
