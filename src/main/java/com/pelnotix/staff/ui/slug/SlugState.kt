/*
 * Holds the link name editor's screen state as one immutable value covering loading, the
 * availability check and saving; the defaults describe a first load with no info yet.
 */
package com.pelnotix.staff.ui.slug

import com.pelnotix.staff.data.SlugCheck
import com.pelnotix.staff.data.SlugInfo

data class SlugState(
    val loading: Boolean = true,
    val error: String? = null,
    val info: SlugInfo? = null,
    val checking: Boolean = false,
    val check: SlugCheck? = null,
    val checkedFor: String = "",
    val checkError: String? = null,
    val saving: Boolean = false,
    val saveError: String? = null,
    val savedMessage: String? = null,
)
