package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Header for one chat's group of message hits, with the group's hit count. */
internal class SearchChatHeaderItem(private val group: SearchGroup) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SearchChatHeader(
            chat = group.chat,
            hitCount = group.hits.size,
            modifier = scope.animateItem(),
        )
    }
}
