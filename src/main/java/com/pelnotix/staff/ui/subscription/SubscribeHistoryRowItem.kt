/*
 * Wraps SubscribeHistoryRow so that one history entry renders as a list item.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.runtime.Composable

import com.pelnotix.staff.data.SubscriptionEntry

@Composable
private fun SubscribeHistoryRowItem(entry: SubscriptionEntry) {
    SubscribeHistoryRow(entry)
}
