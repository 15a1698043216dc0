/*
 * Wraps the history error content in a subscription card.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.runtime.Composable

@Composable
internal fun SubscribeHistoryItem(histErr: String, vm: SubscribeViewModel) {
    SubscribeCard {
        SubscribeHistoryCardContent(histErr, vm)
    }
}
