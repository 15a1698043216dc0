/*
 * Holds immutable state for a screen with two request lists, join applicants and subscription
 * entries, each with its own filter, loading, refresh and error fields; only subscription entries
 * carry paging fields.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffApplicant
import com.pelnotix.staff.data.SubscriptionEntry

/**
 * Defaults start both lists loading with no error, and set both pending counts to -1 rather than
 * 0.
 */
data class OwnerRequestsState(
    val tab: String = "join",

    val joinFilter: String = "pending",
    val subFilter: String = "pending",

    val joinLoading: Boolean = true,
    val joinRefreshing: Boolean = false,
    val joinError: String? = null,
    val applicants: List<StaffApplicant> = emptyList(),

    val subLoading: Boolean = true,
    val subRefreshing: Boolean = false,
    val subError: String? = null,
    val entries: List<SubscriptionEntry> = emptyList(),
    val subPage: Int = 1,
    val subHasMore: Boolean = false,
    val subLoadingMore: Boolean = false,

    val joinPending: Int = -1,
    val subPending: Int = -1,

    val busy: Set<String> = emptySet(),
)
