package com.pelnotix.staff.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.ui.main.ChatNav

/**
 * Per-row renderer for a chat list: renders the item at a given index as a swipeable chat row.
 */
internal class ChatItemContent(
    private val items: List<ChatItem>,
    private val isOwner: Boolean,
    private val nav: ChatNav,
    private val vm: ChatsViewModel,
    private val st: State<ChatsState>,
    private val now: State<Long>,
    private val menuKey: MutableState<String?>,
    private val muteKey: MutableState<String?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; an out-of-range index throws.
        val item = items[i]
        // Typing indicator text for this row's chat, if any.
        val s = st.value.typing[item.key]
        // Reading now here makes the row recompose whenever that state changes.
        val l = now.value
        val z = isOwner
        // Re-read the mute flag whenever a mute/unmute bumps muteVersion.
        val mv = remember(item, st.value.muteVersion) { vm.isMuted(item) }
        // Callbacks are remembered so the row gets the same lambda instances until their keys
        // change.
        val open = remember(item, nav) { { chatsOpen(item, nav) } }
        val menu = remember(item) { { menuKey.value = item.key } }
        val pin = remember(vm, item) { { vm.togglePin(item) } }
        val mute = remember(item, vm) {
            {
                // Unmuting happens at once, while muting only records the chat key in muteKey.
                if (vm.isMuted(item)) vm.unmute(item) else muteKey.value = item.key
            }
        }
        ChatsSwipeRow(
            item = item,
            typingAction = s,
            now = l,
            isOwner = z,
            muted = mv,
            onOpen = open,
            onChatMenu = menu,
            onTogglePin = pin,
            onToggleMute = mute,
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
