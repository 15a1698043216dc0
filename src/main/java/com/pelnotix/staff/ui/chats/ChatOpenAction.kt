/*
 * Click action that opens one chat by passing the captured row and navigator to chatsOpen.
 */
package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.ui.main.ChatNav

internal class ChatOpenAction(private val row: ChatItem, private val nav: ChatNav) :
    () -> Unit {
    override fun invoke() {
        val target = row
        // This local nav shadows the field of the same name and holds the same value.
        val nav = nav
        chatsOpen(target, nav)
    }
}
