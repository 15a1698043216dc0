/*
 * Footer for the media grid that shows a loading row and asks for more items.
 */
package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.ui.groupchat.GroupInfoLoadingRow

private class GalleryMediaGridFooter(
    private val items: List<GalleryItem>,
    private val onMore: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Keyed on items.size, so onMore runs again whenever the list size changes.
        LaunchedEffect(items.size) { onMore() }
        GroupInfoLoadingRow()
    }
}
