/*
 * Click action that asks the view model to flip the pinned state of one chat row.
 */
package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ChatItem

internal class ChatPinAction(private val vm: ChatsViewModel, private val row: ChatItem) : () -> Unit {
    override fun invoke() {
        vm.togglePin(row)
    }
}
