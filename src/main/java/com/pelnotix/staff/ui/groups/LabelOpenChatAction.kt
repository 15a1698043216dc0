/*
 * Handles a tap on a customer row: opens its conversation when the id is positive, otherwise shows
 * a snackbar hint.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.material3.SnackbarHostState
import com.pelnotix.staff.data.CustomerRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Row tap → open the customer's conversation, or a hint if none yet. */
internal class LabelOpenChatAction(
    private val row: CustomerRow,
    private val onOpenChat: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val host: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        val conv = row.conversationId
        // A null or 0 id takes the else branch; showSnackbar suspends, so it is launched in scope.
        if (conv != null && conv > 0L) onOpenChat(conv)
        else scope.launch { host.showSnackbar("This customer has not started a chat yet.") }
    }
}
