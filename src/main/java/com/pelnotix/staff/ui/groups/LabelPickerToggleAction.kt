/*
 * Click action for a picker row that toggles the row's customer id through the view model.
 */
package com.pelnotix.staff.ui.groups

import com.pelnotix.staff.data.CustomerRow

internal class LabelPickerToggleAction(
    private val viewModel: LabelPickerViewModel,
    private val row: CustomerRow
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.toggle(row.customer.id)
    }
}
