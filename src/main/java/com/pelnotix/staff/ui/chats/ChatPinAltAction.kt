/*
 * Click action, visible only in this file, that has the view model toggle the pin on one row.
 */
package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ChatItem

private class ChatPinAltAction(private val vm: ChatsViewModel, private val row: ChatItem) : () -> Unit {
    override fun invoke() {
        vm.togglePin(row)
    }
}
