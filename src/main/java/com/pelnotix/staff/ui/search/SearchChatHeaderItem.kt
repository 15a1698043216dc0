package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Header for one chat's group of message hits, with the group's hit count. */
internal class SearchChatHeaderItem(private val group: SearchGroup) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SearchChatHeader(
            ref = group.chat,
            count = group.hits.size,
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
