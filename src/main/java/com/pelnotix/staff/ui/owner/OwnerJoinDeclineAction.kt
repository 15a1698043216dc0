/*
 * Decline callback bound to one applicant; invoking it passes that applicant to onDecline, taking
 * no arguments.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffApplicant

internal class OwnerJoinDeclineAction(
    private val onDecline: (StaffApplicant) -> Unit,
    private val applicant: StaffApplicant
) : () -> Unit { override fun invoke() = onDecline(applicant) }
