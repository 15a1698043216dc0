/*
 * Holds the admin business screen's UI state as one value; defaults describe a first load, loading
 * true, with no business, errors or busy flags set.
 */
package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.PlatformBusiness

data class AdminBusinessState(
    val id: Long = 0L,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val business: PlatformBusiness? = null,
    val error: String? = null,
    val switching: Boolean = false,
    val dialogBusy: Boolean = false,
    val dialogError: String? = null,
    val fieldErrors: Map<String, String> = emptyMap(),
    val shownPassword: String? = null,
    val privacyBusy: Boolean = false,
)
