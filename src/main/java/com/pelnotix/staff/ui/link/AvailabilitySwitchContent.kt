/*
 * Renders one switch row whose label, subtitle and checked position all follow the online flag in
 * the shared state. Toggles go to the view model's setOnline, and the row is disabled while an
 * availability change is in progress.
 */
package com.pelnotix.staff.ui.link

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqSwitchRow

@Composable
internal fun ColumnScope.AvailabilitySwitchContent(state: State<LinkUiState>, vm: LinkViewModel) {
    // The callback reads state.value when it runs rather than capturing a value, so remembering it
    // per state holder and view model is enough to keep it current.
    AqSwitchRow(
        label = if (state.value.online) "You are online" else "You are away",
        checked = state.value.online,
        onCheckedChange = remember(state, vm) {
            { next: Boolean ->
                // Ignore toggles while an availability change is still in progress.
                if (!state.value.settingOnline) vm.setOnline(next)
                // The explicit Unit fixes the lambda's result type to Unit whatever setOnline
                // returns.
                Unit
            }
        },
        subtitle = if (state.value.online) {
            "Customers see you as available."
        } else {
            "Customers get your away message."
        },
        enabled = !state.value.settingOnline,
        icon = AqIcons3.headset,
    )
}
