package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ChatItem

class ChatsItemsContentType2(
    private val contentType: Function1<ChatItem, Any?>,
    private val items: List<ChatItem>,
) : Function1<Int, Any?> {
    /**
     * Gives the content type of the chat at this index. Throws if the index is past the end of
     * items.
     */
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items.get(p1))
    }
}
