/*
 * Titles the review list according to the current filter.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelnotix.staff.ui.theme.AqSectionHeader

/** Section header above the review list. */
@Composable
private fun LazyItemScope.SectionHeaderItem(filter: MutableState<String>) {
    // Only the exact value "hidden" selects the hidden title; every other filter gets the default
    // one.
    AqSectionHeader(if (filter.value == "hidden") "Hidden reviews" else "What customers say")
}
