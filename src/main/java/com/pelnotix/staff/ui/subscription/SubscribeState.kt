package com.pelnotix.staff.ui.subscription

import com.pelnotix.staff.data.SubscriptionEntry
import com.pelnotix.staff.data.SubscriptionInfo

/**
 * Page state for the Subscribe screen: the current subscription, its paged
 * payment history and the submit-payment form.
 */
data class SubscribeState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,

    /** The current subscription; null until loaded. */
    val sub: SubscriptionInfo? = null,

    /** Paged payment history. */
    val history: List<SubscriptionEntry> = emptyList(),
    val historyLoaded: Boolean = false,
    val historyHasMore: Boolean = false,
    val historyLoadingMore: Boolean = false,
    val historyPage: Int = 1,
    val historyError: String? = null,

    // ── Submit-payment form ─────────────────────────────────────────────
    val note: String = "",
    /** Validation message for the note, or null. */
    val noteError: String? = null,
    /** Form-level error, or null. */
    val formError: String? = null,
    /** Path of the prepared proof file, or null. */
    val proofPath: String? = null,
    /** True while the proof file is being prepared. */
    val proofPreparing: Boolean = false,
    val sending: Boolean = false,

    /** True while a cancel request is in flight. */
    val cancelling: Boolean = false
)
