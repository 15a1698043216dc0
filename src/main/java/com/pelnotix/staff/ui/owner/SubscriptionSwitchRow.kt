/*
 * Renders the staff subscription on/off switch, playing a haptic tick and writing the new value
 * into the draft through the view model.
 */
package com.pelnotix.staff.ui.owner

import android.view.View
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqHaptics

internal class SubscriptionSwitchRow(
    private val draft: OwnerSubscriptionDraft,
    private val view: View,
    private val vm: OwnerSubscriptionViewModel,
    private val stDelegate: State<OwnerSubscriptionState>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The switch is disabled while the state reports saving, and its subtitle follows the
        // draft's enabled flag, not the saved value.
        OwnerSwitchRow("Staff subscription", draft.enabled, { on -> AqHaptics.tick(view); vm.edit { it.copy(enabled = on) } },
            subtitle = if (draft.enabled) "Staff need an active subscription to chat with customers."
                       else "Off: every staff member can chat. Dates are kept if you turn it on later.",
            enabled = !stDelegate.value.saving, icon = AqIcons3.Calendar)
    }
}
