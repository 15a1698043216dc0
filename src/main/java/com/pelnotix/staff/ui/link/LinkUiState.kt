/*
 * Holds the immutable link-screen state; loading starts true, so the screen shows skeletons until
 * data or an error arrives.
 */
package com.pelnotix.staff.ui.link

import com.pelnotix.staff.data.LinkData

data class LinkUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val data: LinkData? = null,
    val saving: Boolean = false,
    val online: Boolean = true,
    val settingOnline: Boolean = false,
    val refreshing: Boolean = false,
)
