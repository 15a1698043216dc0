/*
 * Click action, visible only in this file, that opens one chat by passing its row and navigator to
 * chatsOpen.
 */
package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.ui.main.ChatNav

private class ChatOpenAltAction(private val row: ChatItem, private val nav: ChatNav) : () -> Unit {
    override fun invoke() {
        val target = row
        // The local nav shadows the field and holds the same value.
        val nav = nav
        chatsOpen(target, nav)
    }
}
