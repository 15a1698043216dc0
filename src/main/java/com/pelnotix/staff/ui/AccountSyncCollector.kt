package com.pelnotix.staff.ui

import com.pelnotix.staff.data.AccountInfo
import kotlinx.coroutines.flow.FlowCollector

/** On each account info emission: re-sync the account route. */
internal class AccountSyncCollector(
  private val syncAccountRoute: () -> Unit,
) : FlowCollector<AccountInfo> {
  /**
   * The emitted value is ignored; every emission re-syncs, even when unchanged.
   */
  override suspend fun emit(value: AccountInfo) {
    syncAccountRoute()
  }
}
