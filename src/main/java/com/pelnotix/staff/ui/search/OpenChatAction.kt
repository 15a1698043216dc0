/*
 * Binds one chat to a callback, so the pair can be run later with no arguments.
 */
package com.pelnotix.staff.ui.search

import com.pelnotix.staff.data.ChatItem

internal class OpenChatAction(
    private val openChat: Function1<ChatItem, Unit>,
    private val chat: ChatItem,
) : Function0<Unit> {
    override fun invoke() {
        openChat.invoke(chat)
    }
}
