/*
 * Draws the 20 dp icon of an overflow menu action, tinted with the danger colour or the muted
 * colour depending on one flag.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.theme.Aq

internal class GroupInfoOverflowIcon(
    private val action: GroupInfoAction,
    private val danger: Boolean,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // A null content description gives screen readers no text for this icon.
        Icon(action.icon, null, Modifier.size(20.dp),
            tint = if (danger) Aq.dangerText else Aq.muted)
    }
}
