package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqSkeletonList

// Static composable lambdas of the group info pages; each skips recomposition when its inputs are unchanged.
object ComposableSingletonsGroupInfoPagesKt {
    internal val membersSkeleton: @Composable LazyItemScope.() -> Unit = {
        // searchLoading calls the same list with 6 and 36.dp in place of 8 and 42.dp. Each instance
        // is fixed, so the values cannot vary per call.
        AqSkeletonList(8, rowHeight = 42.dp)
    }

    internal val searchHint: @Composable LazyItemScope.() -> Unit = {
        // The two-letter minimum appears only in this text; nothing in this lambda enforces
        // it.
        AqEmptyState(AqIllustration.EmptySearch, "Search this group", "Type at least two letters of a word, a name or a file name.", Modifier.padding(top = 24.dp))
    }

    internal val searchLoading: @Composable LazyItemScope.() -> Unit = {
        AqSkeletonList(6, rowHeight = 36.dp)
    }
}
