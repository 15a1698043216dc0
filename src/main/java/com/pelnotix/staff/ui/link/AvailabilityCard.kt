/*
 * Wraps the online/away availability switch in a themed card, passing the shared state and view
 * model straight through.
 */
package com.pelnotix.staff.ui.link

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelnotix.staff.ui.theme.AqCard

@Composable
internal fun AvailabilityCard(state: State<LinkUiState>, vm: LinkViewModel) {
    AqCard {
        AvailabilitySwitchContent(state, vm)
    }
}
