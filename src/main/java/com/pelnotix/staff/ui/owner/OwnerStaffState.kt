/*
 * Immutable UI state for the owner staff list, updated by copying.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffApplicant
import com.pelnotix.staff.data.StaffRow

/**
 * Because loading defaults to true, a fresh instance renders the skeleton.
 */
data class OwnerStaffState(
  val loading: Boolean = true,
  val refreshing: Boolean = false,
  val rows: List<StaffRow> = emptyList(),
  val error: String? = null,
  val applicants: List<StaffApplicant> = emptyList(),
  val applicantsPending: Int = -1,
)
