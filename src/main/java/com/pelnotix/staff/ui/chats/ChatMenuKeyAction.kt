/*
 * Click action that stores this row's key in the shared menu-key state, marking this chat as the
 * one whose menu is shown.
 */
package com.pelnotix.staff.ui.chats

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.ChatItem

internal class ChatMenuKeyAction(private val row: ChatItem, private val menuKey: MutableState<String?>) :
    () -> Unit {
    override fun invoke() {
        menuKey.value = row.key
    }
}
