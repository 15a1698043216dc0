package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.ui.groupchat.GroupInfoLoadingRow

/**
 * If a page adds nothing, the size stays the same and onMore is not called again while this row
 * stays composed.
 */
private class GalleryLinkMoreItem(
    private val items: List<GalleryItem>,
    private val onMore: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Asks for the next page each time this row appears for a new list size.
        LaunchedEffect(items.size) { onMore() }
        GroupInfoLoadingRow()
    }
}
