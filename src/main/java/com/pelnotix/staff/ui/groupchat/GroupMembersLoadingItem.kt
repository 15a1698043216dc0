/*
 * Shows a loading row and requests more members.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

internal class GroupMembersLoadingItem(
    private val st: GroupInfoState,
    private val onMore: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on member count, so onMore reruns only after the count changes.
        LaunchedEffect(st.members.size) { onMore() }
        GroupInfoLoadingRow()
    }
}
