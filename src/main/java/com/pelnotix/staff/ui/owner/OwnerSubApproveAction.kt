/*
 * Approve callback bound to one subscription entry; invoking it passes that same entry to
 * onApprove.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.SubscriptionEntry

internal class OwnerSubApproveAction(
    private val onApprove: (SubscriptionEntry) -> Unit,
    private val entry: SubscriptionEntry
) : () -> Unit { override fun invoke() = onApprove(entry) }
