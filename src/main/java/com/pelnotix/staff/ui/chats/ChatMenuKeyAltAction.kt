/*
 * Click action, visible only inside this file, that writes this row's key into the shared menu-key
 * state so this chat's menu is the one shown.
 */
package com.pelnotix.staff.ui.chats

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.ChatItem

private class ChatMenuKeyAltAction(
    private val row: ChatItem,
    private val menuKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuKey.value = row.key
    }
}
