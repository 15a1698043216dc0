package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqSkeletonList

/** Loading placeholder rows. */
internal val SearchLoadingRows: @Composable LazyItemScope.() -> Unit = {
    AqSkeletonList(rows = 7, rowHeight = (36).dp, gap = 120L)
}
