/*
 * Mute-button action, visible only in this file, that chooses one outcome per press by checking
 * the row in a fixed order.
 */
package com.pelnotix.staff.ui.chats

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.ChatItem

private class ChatMuteAltAction(
    private val row: ChatItem,
    private val vm: ChatsViewModel,
    private val muteKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With unread 2 the row is marked read and nothing else happens; at unread 0 a muted row
        // gets "off"; an unmuted row's key goes into muteKey.
        when {
            row.unread > 0 -> vm.markRead(row)
            vm.isMuted(row) -> vm.mute(row, "off")
            else -> muteKey.value = row.key
        }
    }
}
