/*
 * Builds the action row of a chat thread's header bar: direct call buttons or a search button,
 * followed by an overflow menu of chat actions. Most menu actions either call into ThreadViewModel
 * or ChatNav, or set one of the shared MutableState flags that the owning screen reads to open a
 * dialog. The menu's visibility is kept in menuOpen: the more button sets it to true and the
 * menu's dismiss sets it to false. Item labels and icons are read from resolved, st and conv on
 * each composition, so the menu follows the current thread state.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.pelnotix.staff.data.Conversation
import com.pelnotix.staff.data.Customer
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.theme.AqIconButton

/**
 * Action content of the thread header bar: call buttons (or a search button when calls are not
 * possible here) followed by the overflow menu with the chat actions.
 */
internal class ThreadHeaderBarContent(
    private val canCallHere: Boolean,
    private val nav: ChatNav,
    private val vm: ThreadViewModel,
    private val menuOpen: MutableState<Boolean>,
    private val customer: Customer?,
    private val resolved: Boolean,
    private val conv: Conversation?,
    private val showInfo: MutableState<Boolean>,
    private val st: State<ThreadState>,
    private val showMute: MutableState<Boolean>,
    private val showLabels: MutableState<Boolean>,
    private val showReport: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        // When calls are possible, search moves into the overflow menu (see the canCallHere check
        // in the list), so it stays reachable in both layouts.
        if (canCallHere) {
            // The call kind is sent as the string "voice" or "video". The lambda is remembered
            // with nav and vm as keys, so it is rebuilt only when one of them changes.
            AqIconButton(
                icon = CallIcons.phone,
                contentDescription = "Voice call",
                onClick = remember(nav, vm) { { nav.openCall(vm.conversationId, "voice") } },
            )
            AqIconButton(
                icon = CallIcons.video,
                contentDescription = "Video call",
                onClick = remember(nav, vm) { { nav.openCall(vm.conversationId, "video") } },
            )
        } else {
            AqIconButton(
                icon = AqIcons3.search,
                contentDescription = "Search in chat",
                onClick = remember(vm) { { vm.openSearch() } },
            )
        }
        // The more button and its menu share this Box, and menuOpen ties them together.
        Box {
            AqIconButton(
                icon = AqIcons3.more,
                contentDescription = "More options",
                onClick = remember { { menuOpen.value = true } },
            )
            ThreadOverflowMenu(
                expanded = menuOpen.value,
                onDismiss = remember { { menuOpen.value = false } },
                items = buildList {
                    if (canCallHere) {
                        add(
                            ThreadMenuItem(
                                icon = AqIcons3.search,
                                label = "Search in chat",
                                onClick = remember(vm) { { vm.openSearch() } },
                            ),
                        )
                    }
                    // Customer info, Labels and Report only set their dialog flag when customer is
                    // non-null. With no customer, clicking does nothing.
                    add(
                        ThreadMenuItem(
                            icon = AqIcons3.user,
                            label = "Customer info",
                            onClick = remember(customer) { { customer?.let { showInfo.value = true } } },
                        ),
                    )
                    // Media and starred screens are both opened with the "direct" scope and this
                    // thread's conversation id.
                    add(
                        ThreadMenuItem(
                            icon = AqIcons3.image,
                            label = "Media, links and docs",
                            onClick = remember(nav, vm) { { nav.openMedia("direct", vm.conversationId) } },
                        ),
                    )
                    add(
                        ThreadMenuItem(
                            icon = AqIcons3.star,
                            label = "Starred messages",
                            onClick = remember(nav, vm) { { nav.openStarred("direct", vm.conversationId) } },
                        ),
                    )
                    // The click sends the opposite of the current state: with resolved true the
                    // item reads "Reopen chat" and calls setResolved(false). resolved is a
                    // remember key, so the lambda never keeps a stale value.
                    add(
                        ThreadMenuItem(
                            icon = if (resolved) AqIcons3.refresh else AqIcons3.checkCircle,
                            label = if (resolved) "Reopen chat" else "Mark as resolved",
                            onClick = remember(vm, resolved) { { vm.setResolved(!resolved) } },
                        ),
                    )
                    // This item only opens the mute dialog through showMute. Muting is not toggled
                    // here, and the label reflects st.value.muted at composition time.
                    add(
                        ThreadMenuItem(
                            icon = if (st.value.muted) AqIcons3.bell else AqIcons3.bellOff,
                            label = if (st.value.muted) "Notifications" else "Mute notifications",
                            onClick = remember { { showMute.value = true } },
                        ),
                    )
                    // A null conv counts as unpinned for the label and icon, and its click does
                    // nothing. Otherwise it calls setPinned with the inverse of the current pinned
                    // flag.
                    add(
                        ThreadMenuItem(
                            icon = if (conv?.pinned == true) AqIcons3.pinOff else AqIcons3.pin,
                            label = if (conv?.pinned == true) "Unpin chat" else "Pin chat",
                            onClick = remember(conv, vm) { { conv?.let { vm.setPinned(!it.pinned) } } },
                        ),
                    )
                    add(
                        ThreadMenuItem(
                            icon = AqIcons3.label,
                            label = "Labels…",
                            onClick = remember(customer) { { customer?.let { showLabels.value = true } } },
                        ),
                    )
                    // Refresh asks the view model to load the thread again.
                    add(
                        ThreadMenuItem(
                            icon = AqIcons3.refresh,
                            label = "Refresh",
                            onClick = remember(vm) { { vm.load() } },
                        ),
                    )
                    // The report item is the last entry and is flagged danger = true.
                    add(
                        ThreadMenuItem(
                            icon = AqIcons3.flag,
                            label = "Report customer",
                            danger = true,
                            onClick = remember(customer) { { customer?.let { showReport.value = true } } },
                        ),
                    )
                },
            )
        }
    }
}
