package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer

/**
 * Item content for the Privacy card. It uses entrance step 4. The card shows as busy
 * while a "privacy" operation is running.
 */
@Composable
internal fun LazyItemScope.GroupInfoPrivacyItem(
    info: GroupInfo,
    viewer: GroupViewer,
    state: GroupInfoState,
    onPrivacyChange: (GroupPrivacyChange) -> Unit,
    onPrivacyMore: () -> Unit,
    intro: Boolean,
) {
    // The busy look keys on the literal "privacy" entry in state.busy. Code running a privacy
    // change must add that same string for the card to show it.
    GroupInfoPrivacyCard(info.privacy, viewer.can.editPrivacy, state.busy.contains("privacy"), onPrivacyChange, onPrivacyMore, groupInfoEnter(4, intro))
}
