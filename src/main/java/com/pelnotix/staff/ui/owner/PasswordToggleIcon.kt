/*
 * Draws a muted eye-off icon button that hides the password by setting the view model's
 * showPassword flag to false.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.runtime.Composable

import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqIconButton

/** Eye-off icon button that hides the password again. */
@Composable
internal fun PasswordToggleIcon(vm: StaffCreateViewModel) {
    AqIconButton(AqIcons3.eyeOff, "Hide password", onClick = { vm.showPassword = false }, tint = Aq.muted)
}
