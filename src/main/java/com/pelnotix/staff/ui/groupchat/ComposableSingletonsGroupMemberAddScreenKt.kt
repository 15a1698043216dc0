package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqSkeletonList

// Static composable lambdas of the member add screen; each skips recomposition when its inputs are unchanged.
object ComposableSingletonsGroupMemberAddScreenKt {
    internal val skeleton: @Composable LazyItemScope.() -> Unit = {
        // Passes 7 and 46.dp, where the info pages pass 8/42.dp and 6/36.dp. All arguments are
        // constants, so one shared instance suffices.
        AqSkeletonList(7, rowHeight = 46.dp)
    }
}
