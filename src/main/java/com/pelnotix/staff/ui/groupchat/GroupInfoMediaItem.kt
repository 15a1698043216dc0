package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content for the Media card. It uses entrance step 3.
 */
@Composable
internal fun LazyItemScope.GroupInfoMediaItem(
    state: GroupInfoState,
    onOpenMedia: () -> Unit,
    onOpenStarred: () -> Unit,
    intro: Boolean,
) {
    // Only mediaPreview is handed on. Other fields of the state do not feed this card.
    GroupInfoMediaCard(state.mediaPreview, onOpenMedia, onOpenStarred, groupInfoEnter(3, intro))
}
