/*
 * Mute-button action for one chat row that picks one of three outcomes, checked in order.
 */
package com.pelnotix.staff.ui.chats

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.ChatItem

internal class ChatMuteAction(
    private val row: ChatItem,
    private val vm: ChatsViewModel,
    private val muteKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Unread comes first: a chat with unread 3 is only marked read, even if muted; a read,
        // muted chat is unmuted with "off"; otherwise storing the key asks for a mute choice.
        when {
            row.unread > 0 -> vm.markRead(row)
            vm.isMuted(row) -> vm.mute(row, "off")
            else -> muteKey.value = row.key
        }
    }
}
