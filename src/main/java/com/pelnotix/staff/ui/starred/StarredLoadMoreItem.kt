package com.pelnotix.staff.ui.starred

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.pelnotix.staff.ui.groupchat.GroupInfoLoadingRow

/** Bottom sentinel: loads the next page when scrolled into view, shows a spinner. */
internal class StarredLoadMoreItem(
    private val vm: StarredViewModel,
    private val st: State<StarredState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val size = st.value.items.size
        // Keyed on the item count, so loadMore runs when the sentinel enters composition and again
        // each time a page grows the list while it stays visible.
        LaunchedEffect(size) { vm.loadMore() }
        GroupInfoLoadingRow()
    }
}
