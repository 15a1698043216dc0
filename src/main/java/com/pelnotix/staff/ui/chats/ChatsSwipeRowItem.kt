/*
 * Renders one swipeable chat row of a lazy list. It looks up the chat by index and hands its
 * typing info, the current time, the mute status and four click handlers to ChatsSwipeRow. The
 * handlers are action objects that share the view model and the menu and mute keys, and each is
 * remembered per chat so recomposition reuses the same instances. Mute status is cached and
 * recomputed only when the state's muteVersion changes.
 */
package com.pelnotix.staff.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.ui.main.ChatNav

class ChatsSwipeRowItem(
    private val items: List<ChatItem>,
    private val isOwner: Boolean,
    private val nav: ChatNav,
    private val vm: ChatsViewModel,
    private val state: State<ChatsState>,
    private val now: State<Long>,
    private val menuKey: MutableState<String?>,
    private val muteKey: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items.get(index)
        // Typing info is looked up by the chat's key rather than its index, so it follows the chat
        // when rows shift.
        val typing = state.value.typing.get(item.key)
        val nowMillis = now.value
        // Reading muteVersion here is what ties this row to mute changes, because vm.isMuted is
        // not observed. A mute change without a version bump leaves the row showing the old
        // status.
        val muteVersion = state.value.muteVersion
        // Re-read whenever the mute version changes
        val isMuted =
            androidx.compose.runtime.remember(item, muteVersion) { vm.isMuted(item) }
        // Each handler is rebuilt only when the objects listed as its remember keys change.
        val onOpen: () -> Unit = remember(item, nav) { ChatOpenAction(item, nav) }
        val onMenu: () -> Unit = remember(item) { ChatMenuKeyAction(item, menuKey) }
        val onAction: () -> Unit = remember(vm, item) { ChatPinAction(vm, item) }
        val onMute: () -> Unit = remember(item, vm) { ChatMuteAction(item, vm, muteKey) }
        ChatsSwipeRow(
            item,
            typing,
            nowMillis,
            isOwner,
            isMuted,
            onOpen,
            onMenu,
            onAction,
            onMute,
            with(scope) { Modifier.animateItem() },
        )
    }
}
