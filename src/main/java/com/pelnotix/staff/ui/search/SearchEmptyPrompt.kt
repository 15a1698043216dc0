/*
 * Draws the empty search prompt as a lazy list item, reading the current search state only to pick
 * its top spacing.
 */
package com.pelnotix.staff.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

internal class SearchEmptyPrompt(
    private val stDelegate: State<SearchState>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        AqEmptyState(
            AqIllustration.EmptySearch,
            "Search everything",
            "Find messages, files, chats and groups. Results open right at the message.",
            Modifier.padding(
                top = if (stDelegate.value.recent.isEmpty()) 32.dp else 12.dp
            ),
            null,
            null,
            false,
        )
    }
}
