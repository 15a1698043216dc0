/*
 * Lazy list footer that shows a loading row and calls loadMore on the SearchViewModel while it
 * stays composed.
 */
package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

import com.pelnotix.staff.ui.groupchat.GroupInfoLoadingRow

internal class SearchLoadingFooter(
    private val vm: SearchViewModel,
    private val stDelegate: State<SearchState>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        val hitsCount = stDelegate.value.hits.size

        // A new view model changes the effect key and relaunches it.
        val model = vm
        // Because the effect is keyed on the hit count, loadMore runs again each time the number
        // of hits changes, so going from 20 to 40 hits relaunches it once.
        LaunchedEffect(hitsCount, model) { model.loadMore() }

        GroupInfoLoadingRow()
    }
}
