package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffApplicant

// Approve callback bound to one applicant.
internal class OwnerJoinApproveAction(
    private val onApprove: (StaffApplicant) -> Unit,
    private val applicant: StaffApplicant
) : () -> Unit { override fun invoke() = onApprove(applicant) }
