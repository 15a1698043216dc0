/*
 * Lazy list item that draws the recent searches card from the current state, passing it the
 * SearchViewModel's useRecent, removeRecent and clearRecent as callbacks.
 */
package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class SearchRecentItem(
    private val vm: SearchViewModel,
    private val stDelegate: State<SearchState>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        val recent = stDelegate.value.recent

        // Each view model reference is remembered until the view model instance changes.
        val model = vm
        // Remembering the bound references keeps the same lambda instances across recompositions,
        // so the card gets stable callbacks instead of new ones on each pass.
        val onUse: (String) -> Unit = remember(model) { model::useRecent }
        val onRemove: (String) -> Unit = remember(model) { model::removeRecent }
        val onClear: () -> Unit = remember(model) { model::clearRecent }

        SearchRecentCard(
            recent,
            onUse,
            onRemove,
            onClear,
        )
    }
}
