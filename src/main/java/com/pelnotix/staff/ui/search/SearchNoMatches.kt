/*
 * Lazy list item for a search that found nothing, which names the searched text and picks its hint
 * from the current filter.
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

internal class SearchNoMatches(
    private val stDelegate: State<SearchState>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        val state = stDelegate.value
        // Only the exact filter strings "chats" and "groups" get their own hint, and any other
        // filter value falls through to the general one.
        val message = when {
            state.filter == "chats" -> "Nothing in your 1:1 chats. Try All, another word, or a name."
            state.filter == "groups" -> "Nothing in your groups. Try All, another word, or a name."
            else -> "Try another word, a name, or part of a message."
        }

        AqEmptyState(
            AqIllustration.EmptySearch,
            "Nothing matches “${state.searched}”",
            message,
            Modifier.padding(top = 32.dp),
            null,
            null,
            false,
        )
    }
}
