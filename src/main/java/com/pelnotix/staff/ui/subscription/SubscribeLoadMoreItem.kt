/*
 * Renders the centered footer button that requests the next page of subscription history. The
 * footer reads historyLoadingMore from the shared SubscribeState. While that flag is true, it
 * shows a compact secondary button with a loading indicator. Otherwise it shows a ghost button
 * with a down chevron that calls loadMoreHistory on the view model.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton

@Composable
private fun SubscribeLoadMoreItem(model: SubscribeViewModel, state: State<SubscribeState>) {
    // The box fills the width so that contentAlignment can center the single button horizontally.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Reading state.value during composition makes this item recompose each time the flag
        // changes.
        if (state.value.historyLoadingMore) {
            // No-op click while the next page is loading.
            AqSecondaryButton(
                text = "Loading",
                onClick = {},
                loading = true,
                compact = true,
            )
        } else {
            AqGhostButton(
                text = "Show more",
                onClick = { model.loadMoreHistory() },
                icon = AqIcons3.chevronDown,
            )
        }
    }
}
