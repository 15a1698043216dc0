package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ChatItem

object ChatsItemsDefaultContentType2 : Function1<ChatItem, Any?> {
    /**
     * Returns null for every chat, so all rows share one content type.
     */
    override fun invoke(p1: ChatItem): Any? {
        return null
    }
}
