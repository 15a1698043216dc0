/*
 * Content-type function that returns null for any chat, so every row shares one type.
 */
package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ChatItem

object ChatsItemsDefaultContentType : Function1<ChatItem, Any?> {
    override fun invoke(item: ChatItem): Any? {
        return null
    }
}
