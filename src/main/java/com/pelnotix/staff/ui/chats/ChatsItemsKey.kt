/*
 * Maps a list index to the caller's key for the chat at that position; an out-of-range index
 * throws.
 */
package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ChatItem

class ChatsItemsKey(
    private val key: Function1<ChatItem, Any>,
    private val items: List<ChatItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
