/*
 * Renders the switch that turns the join link on or off. A change plays a haptic tick and then
 * passes the new value to model.setEnabled, and the subtitle text follows info.enabled.
 */
package com.pelnotix.staff.ui.owner

import android.view.View

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.pelnotix.staff.data.JoinLinkInfo
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqHaptics

@Composable
internal fun ColumnScope.JoinLinkToggleContent(
    info: JoinLinkInfo,
    view: View,
    model: OwnerJoinLinkViewModel,
    state: State<OwnerJoinLinkState>,
) {
    // The switch is locked while either a toggle or a reset is in flight, so the two requests
    // never overlap from this control.
    OwnerSwitchRow(
        title = "Join link on",
        checked = info.enabled,
        onCheckedChange = { checked ->
            AqHaptics.tick(view)
            model.setEnabled(checked)
        },
        subtitle = if (info.enabled) "Anyone with the link can ask to join. You approve every request."
        else "Off: the link shows “not valid” until you switch it on again.",
        enabled = !state.value.toggling && !state.value.resetting,
        icon = AqIcons3.link,
    )
}
