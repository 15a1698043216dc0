package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.Api
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.data.subscriptionRequests

/** The pending-request badge needs only the page-1 count, not the whole log. */
private suspend fun Api.subscriptionRequestsPendingCount(): Int =
    subscriptionRequests("pending", 1).pendingCount

internal fun ownerSubDraftOf(s: SubscriptionSettings) = OwnerSubscriptionDraft(
    enabled = s.enabled,
    amount = ownerV3AmountInput(s.amount),
    currency = s.currency.ifBlank { "PKR" },
    periodDays = s.periodDays.toString(),
    instructions = s.instructions,
    graceDays = s.graceDays.toString(),
    reminderDays = s.reminderDays.toString(),
)

internal fun ownerSubDirty(d: OwnerSubscriptionDraft, s: SubscriptionSettings): Boolean {
    // Comparing against a draft built from the saved settings puts both sides in the same text
    // form, e.g. a blank saved currency counts as "PKR".
    val base = ownerSubDraftOf(s)
    // Draft values are trimmed before comparing, and currency ignores case, so "pkr " matches a
    // saved "PKR".
    return d.enabled != base.enabled ||
        d.amount.trim() != base.amount ||
        !d.currency.trim().equals(base.currency, true) ||
        d.periodDays.trim() != base.periodDays ||
        d.instructions.trim() != base.instructions.trim() ||
        d.graceDays.trim() != base.graceDays ||
        d.reminderDays.trim() != base.reminderDays
}

/**
 * Owners and staff who are not approved are left out.
 */
internal fun ownerSubStaffOnly(rows: List<StaffRow>) =
    rows.filterNot { it.user.isOwner }.filter { it.approvalStatus == "approved" }
