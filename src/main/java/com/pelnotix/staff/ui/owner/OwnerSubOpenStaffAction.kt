/*
 * Open-staff callback bound to one entry; invoking it passes entry.user.id to onOpenStaff.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.SubscriptionEntry

internal class OwnerSubOpenStaffAction(private val onOpenStaff: (Long) -> Unit, private val entry: SubscriptionEntry) : () -> Unit { override fun invoke() = onOpenStaff(entry.user.id) }
