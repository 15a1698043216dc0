package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.data.GroupInfo

/**
 * Item content for the hero header. It uses entrance step 0.
 */
@Composable
internal fun LazyItemScope.GroupInfoHeroItem(
    info: GroupInfo,
    onAvatar: () -> Unit,
    onEdit: () -> Unit,
    intro: Boolean,
) {
    // Step 0 is the lowest entrance step among these items. The intro flag is passed straight
    // through.
    GroupInfoHero(info, onAvatar, onEdit, groupInfoEnter(0, intro))
}
