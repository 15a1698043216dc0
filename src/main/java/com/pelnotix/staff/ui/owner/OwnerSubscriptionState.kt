package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.SubscriptionCounts
import com.pelnotix.staff.data.SubscriptionSettings

/** Immutable screen state. */
data class OwnerSubscriptionState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,

    /** The last saved settings. */
    val saved: SubscriptionSettings? = null,
    val counts: SubscriptionCounts? = null,

    /** The locally edited copy of the settings. */
    val draft: OwnerSubscriptionDraft? = null,
    /** Error messages keyed by field. */
    val fieldErrors: Map<String, String> = emptyMap(),
    val saving: Boolean = false,

    // --- staff list -----------
    val staffLoading: Boolean = true,
    val staffError: String? = null,
    val staff: List<StaffRow> = emptyList(),
    val pendingRequests: Int = -1,
    val sheet: OwnerStaffSubSheet? = null,
)
