/*
 * Draws one customer row of a lazy list by index and decides from the row and shared state whether
 * its chat is locked, whether it is the last row, and whether it shows the private notice. A tap
 * on a locked row toggles the shared notice id, an open chat goes to onOpenChat, and a row without
 * a chat shows a snackbar on the given scope. The info action asks the view model to load labels
 * and then sets the shared info id. Both ids are state shared by all rows, so at most one row
 * holds each at a time.
 */
package com.pelnotix.staff.ui.customers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.Api
import com.pelnotix.staff.data.CustomerRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CustomerItem(
    private val items: List<CustomerRow>,
    private val chatPrivate: Boolean,
    private val myId: Long,
    private val lastId: Long,
    private val onOpenChat: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val vm: CustomersViewModel,
    private val privateNoticeId: MutableState<Long?>,
    private val host: SnackbarHostState,
    private val infoId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val row = items[i]
        // A row is locked only when chats are private and another staff member owns it; with myId
        // 7 and staffId 9 it is locked, and with chatPrivate false no row is.
        val locked = chatPrivate && row.customer.staffId != myId
        val isLast = row.customer.id == lastId
        // The notice needs both a lock and a matching shared id, so an unlocked row never shows it
        // even if its id was stored.
        val privateNotice = if (locked && privateNoticeId.value == row.customer.id)
            Api.CHAT_PRIVATE_TEXT else null

        // Locked chats toggle the private notice; rows without a chat only show a snackbar.
        val onClick = remember(row, locked, onOpenChat, scope) {
            {
                // A locked row with a null or non-positive conversation id falls through to the
                // snackbar branch, not the notice toggle.
                if (locked && row.conversationId != null && row.conversationId > 0) {
                    // Tapping the same row again clears the notice; tapping another locked row
                    // moves it there.
                    privateNoticeId.value = if (privateNoticeId.value == row.customer.id) null else row.customer.id
                } else if (row.conversationId != null && row.conversationId > 0) {
                    onOpenChat(row.conversationId)
                } else {
                    scope.launch { host.showSnackbar("This customer has not started a chat yet.") }
                }
                Unit
            }
        }
        val onInfo = remember(vm, row) {
            {
                vm.loadLabels()
                infoId.value = row.customer.id
                Unit
            }
        }
        Box(
            modifier = with(itemScope) { Modifier.animateItem() },
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the row whose id equals lastId drops its divider.
            CustomersRowItem(
                row = row,
                showDivider = !isLast,
                onClick = onClick,
                onInfo = onInfo,
                privateNotice = privateNotice,
            )
        }
    }
}
