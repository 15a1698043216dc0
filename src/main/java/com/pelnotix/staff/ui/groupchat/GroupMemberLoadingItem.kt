/*
 * Loading row at the end of a lazy list that shows a progress row and drives customer paging.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

private class GroupMemberLoadingItem(
    private val vm: GroupMemberAddViewModel,
    private val state: State<GroupMemberAddState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keying on the size means the effect relaunches only when the size changes, for example
        // from 20 to 40, or when the row re-enters composition.
        val customerPage = state.value.customers.size
        // Asks for the next page of customers each time the list grows while this row is shown.
        LaunchedEffect(customerPage) { vm.loadCustomers(reset = false) }
        GroupInfoLoadingRow()
    }
}
