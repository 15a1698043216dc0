/*
 * Lazy list row that renders one member pick by index, reading membership and selection from the
 * current state and toggling the selection on tap.
 */
package com.pelnotix.staff.ui.groupchat

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pelnotix.staff.ui.theme.AqHaptics

private class GroupMemberAddItemContent(
    private val items: List<GroupMemberPick>,
    private val view: View,
    private val vm: GroupMemberAddViewModel,
    private val state: State<GroupMemberAddState>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val pick = items[index]
        // Reading state.value during composition makes the row recompose whenever the state
        // changes.
        val alreadyIn = state.value.isMember(pick)
        val checked = state.value.isSelected(pick)
        GroupMemberAddRow(
            pick = pick,
            inGroup = alreadyIn,
            selected = checked,
            onClick = {
                AqHaptics.tap(view)
                vm.toggle(pick)
            },
            modifier = Modifier.animateItem(),
        )
    }
}
