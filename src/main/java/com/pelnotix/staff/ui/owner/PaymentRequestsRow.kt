/*
 * Shows the payment-requests list row, calling onOpenRequests when tapped.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqListRow

internal class PaymentRequestsRow(private val onOpenRequests: () -> Unit, private val pending: Int) {
    @Composable
    fun ColumnScope.Content() {
        // With pending 0 the row reads "Nothing waiting" with no badge or trailing count; with 3
        // it shows a badge, a trailing "3" and an ownerPlural subtitle.
        AqListRow(AqIcons3.Inbox, "Payment requests", onOpenRequests,
            subtitle = if (pending > 0) "${ownerPlural(pending, "request")} waiting for you" else "Nothing waiting",
            hasBadge = pending > 0, trailing = if (pending > 0) pending.toString() else null)
    }
}
