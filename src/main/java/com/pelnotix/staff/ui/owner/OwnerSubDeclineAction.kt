/*
 * Decline callback bound to one subscription entry; invoking it passes that same entry to
 * onDecline.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.SubscriptionEntry

internal class OwnerSubDeclineAction(
    private val onDecline: (SubscriptionEntry) -> Unit,
    private val entry: SubscriptionEntry
) : () -> Unit { override fun invoke() = onDecline(entry) }
