/*
 * Pairs one StaffRow with the loading, error, paging and action flags around its SubscriptionEntry
 * ledger.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.SubscriptionEntry

/**
 * A new instance starts on page 1, still loading, with hasMore false.
 */
data class OwnerStaffSubSheet(
  val row: StaffRow,
  val loading: Boolean = true,
  val error: String? = null,
  val ledger: List<SubscriptionEntry> = emptyList(),
  val page: Int = 1,
  val hasMore: Boolean = false,
  val loadingMore: Boolean = false,
  val busy: Boolean = false,
  val actionError: String? = null,
)
