package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.StaffSubscriptionState
import com.pelnotix.staff.data.SubscriptionEntry
import com.pelnotix.staff.data.Team

/**
 * Screen state for one staff member. The defaults describe the state before anything is fetched:
 * loading is true and row is null until data arrives, staffId is 0, ledgerPage starts at 1, and
 * the subscription period defaults to 30 days.
 */
data class StaffDetailState(
    val staffId: Long = 0,
    val loading: Boolean = true,
    val error: String? = null,
    val row: StaffRow? = null,
    /** Teams available to pick from. */
    val teams: List<Team> = emptyList(),
    /** True while a profile save is in flight. */
    val saving: Boolean = false,
    /** True while a dialog request is in flight. */
    val dialogBusy: Boolean = false,
    /** Inline error surfaced inside the active dialog. */
    val dialogError: String? = null,
    /** One-shot: the password was just reset. */
    val passwordDone: Boolean = false,
    /** Subscription dialog fields — enabled flag + period length in days. */
    val subEnabled: Boolean = false,
    val subPeriodDays: Int = 30,
    /** Evaluated subscription state, null while unknown. */
    val subState: StaffSubscriptionState? = null,
    /** Subscription payment history. */
    val ledger: List<SubscriptionEntry> = emptyList(),
    /** Last ledger page fetched. */
    val ledgerPage: Int = 1,
    val ledgerHasMore: Boolean = false,
    /** True while the first ledger page loads. */
    val ledgerLoading: Boolean = false,
    /** True while a further ledger page loads. */
    val ledgerMoreLoading: Boolean = false,
    /** In-flight guard for the subscription controls. */
    val subBusy: Boolean = false,
    val subError: String? = null,
)
