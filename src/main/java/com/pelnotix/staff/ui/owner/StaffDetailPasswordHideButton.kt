/*
 * Shows an eye-off icon button in muted tint. Tapping it sets the shared visible state to false,
 * so the password field that reads the same state hides its text again.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqIconButton

/** Trailing icon of the password field; hides the password again. */
@Composable
fun StaffDetailPasswordHideButton(visible: MutableState<Boolean>) {
    AqIconButton(
        icon = AqIcons3.EyeOff,
        contentDescription = "Hide password",
        onClick = { visible.value = false },
        tint = Aq.muted,
    )
}
