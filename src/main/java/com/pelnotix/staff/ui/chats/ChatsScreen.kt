/*
 * Renders the Chats tab from the view model's state together with the stored user and account.
 * ChatsScreen gets the tab's rows from vm.state, chooses which screen parts show, and sends each
 * user action back to the view model. Each row is a ChatsSwipeRow, which wraps ChatRow. ChatsEmpty
 * picks what an empty list shows. The chat menu and the mute sheet are driven by two remembered
 * row keys, and each sheet looks up its row again through vm.row on every composition.
 */
package com.pelnotix.staff.ui.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelnotix.staff.app
import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.owner.ChatPrivateCard
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqChipItem
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqFilterChips
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqLargeTitleTopBar
import com.pelnotix.staff.ui.theme.AqListRow
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqSkeletonList
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.AqUnreadBadge
import com.pelnotix.staff.ui.thread.ChatHandledBy
import com.pelnotix.staff.ui.thread.ThreadMuteSheet
import com.pelnotix.staff.util.Fmt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The Chats tab: search, the filter chips (system filters, then the labels), the pinned chats
 * and the rest, paged as the list nears its end. A row swipes right to pin, left to mark read
 * (or mute / unmute when read); a long press opens the chat's menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    vm: ChatsViewModel,
    chatNav: ChatNav,
    onOpenLink: () -> Unit,
    onOpenUpdates: () -> Unit,
    onOpenReplies: () -> Unit,
) {
    val ctx = LocalContext.current
    val st = vm.state.collectAsStateWithLifecycle()
    val s = st.value
    // With no user, isOwner is false, and canCreateGroups depends only on the user's own flag, so
    // a signed-out state offers no group creation.
    val user by ctx.app.store.userFlow.collectAsStateWithLifecycle()
    val account by ctx.app.store.accountFlow.collectAsStateWithLifecycle()
    val isOwner = user?.isOwner == true
    val canCreateGroups = isOwner || user?.canCreateGroups == true
    // The private-chats card is only for owners whose business has chatPrivacy set to true; a null
    // account or business counts as off.
    val chatPrivate = isOwner && account?.business?.chatPrivacy == true
    // A minute tick, so the rows' times stay current.
    val now = produceState(System.currentTimeMillis()) {
        // This loop is cancelled when the screen leaves composition. Each pass after the first
        // waits a full minute, so times can lag by up to 60 seconds.
        while (true) {
            delay(60_000)
            value = System.currentTimeMillis()
        }
    }
    // These hold row keys, not rows, so a sheet always shows the current copy from vm.row. If that
    // row leaves the state, the sheet closes on its own.
    val menuKey = remember { mutableStateOf<String?>(null) }
    val muteKey = remember { mutableStateOf<String?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()

    // Keyed on vm, so one collector runs per view model, and each toast waits for the snackbar
    // before it.
    LaunchedEffect(vm) { vm.toasts.collect(SnackbarCollector(snackbar)) }
    // The flag turns true once the last visible index is within 5 of the end. For example, with 30
    // items, index 25 gives 25 >= 25, which is true. The count includes header, empty and "more"
    // items. With distinctUntilChanged, a scroll that stays near the end sends only one true.
    LaunchedEffect(listState, vm) {
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 5
        }.distinctUntilChanged().collect(LoadMoreCollector(vm))
    }

    // "label" is removed from the system chips and the others are capitalized, so "unread" becomes
    // "Unread". Only that chip shows a count. Each label becomes a chip keyed "label:<id>".
    val chips = CHATS_FILTERS.filter { it != "label" }.map {
        AqChipItem(it, it.replaceFirstChar { c -> c.uppercase() }, count = if (it == "unread") s.totalUnread else 0)
    } + s.labels.map { AqChipItem("label:${it.id}", it.name, icon = AqIcons3.label) }

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqLargeTitleTopBar(
                title = "Chats",
                subtitle = if (s.totalUnread > 0) "${s.totalUnread} unread" else null,
                actions = {
                    AqIconButton(AqIcons3.search, "Search messages", chatNav.openSearch)
                    AqIconButton(AqIcons3.zap, "Quick replies", onOpenReplies)
                    if (canCreateGroups) AqIconButton(AqIcons3.users, "New group", chatNav.openNewGroup)
                },
                bottom = { AqSearchField(s.query, vm::setQuery, placeholder = "Search chats", onHero = true) },
            )
            // removePrefix returns the key unchanged when the prefix is absent, so a changed
            // string marks a label chip. For example, "label:12" calls setLabel(12). The selected
            // key is rebuilt the same way, so the label chip stays highlighted.
            AqFilterChips(
                items = chips,
                selected = if (s.filter == "label") "label:${s.labelId}" else s.filter,
                onSelect = { key ->
                    val label = key.removePrefix("label:")
                    if (label != key) vm.setLabel(label.toLong()) else vm.setFilter(key)
                },
                modifier = Modifier.padding(vertical = 10.dp),
            )
            // The pull indicator follows s.refreshing, which is a separate flag from s.loading.
            PullToRefreshBox(isRefreshing = s.refreshing, onRefresh = vm::refresh, modifier = Modifier.weight(1f)) {
                // Skeletons show only while the first load runs with no rows. A later load with
                // rows keeps the list.
                if (s.loading && s.isEmpty) {
                    AqSkeletonList(rows = 8, rowHeight = 52.dp)
                } else {
                    LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        // With no rows, ChatsEmpty shows any error itself. The inline notice
                        // covers only an error that arrives while rows are still listed.
                        if (s.isEmpty) {
                            val empty = ChatsEmptyItem(canCreateGroups, onOpenLink, chatNav, vm, chatPrivate, st)
                            item(key = "empty") { empty.invoke(this) }
                        } else if (s.errorText != null) {
                            item(key = "error") { AqNotice(s.errorText, Modifier.padding(horizontal = 16.dp), danger = true) }
                        }
                        // The "Chats" header appears only when both sections have rows. Without
                        // pinned chats the list needs no section labels.
                        if (s.pinned.isNotEmpty()) {
                            item(key = "pinned") { AqSectionHeader("Pinned", topPadding = 4.dp) }
                            val pinnedRow = ChatsSwipeRowItem(s.pinned, isOwner, chatNav, vm, st, now, menuKey, muteKey)
                            // Rows are keyed by each chat's key. chatsPlaceRow removes a row from
                            // both lists before it places it, which keeps each key in one section,
                            // since lazy list keys must be unique.
                            items(
                                s.pinned.size,
                                key = ChatsItemsKey({ it.key }, s.pinned),
                                contentType = ChatsItemsContentType(ChatsItemsDefaultContentType, s.pinned),
                            ) { i -> pinnedRow.invoke(this, i) }
                            if (s.items.isNotEmpty()) item(key = "recent") { AqSectionHeader("Chats") }
                        }
                        val row = ChatsSwipeRowItem(s.items, isOwner, chatNav, vm, st, now, menuKey, muteKey)
                        items(
                            s.items.size,
                            key = ChatsItemsKey({ it.key }, s.items),
                            contentType = ChatsItemsContentType(ChatsItemsDefaultContentType, s.items),
                        ) { i -> row.invoke(this, i) }
                        // The trailing item shows only while the view model reports more pages.
                        if (s.hasMore) {
                            val more = ChatsLoadMoreItem(vm, st)
                            item(key = "more") { more.invoke(this) }
                        }
                    }
                }
            }
        }
        AqSnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // The menu offers only actions that fit the row's current state. Each action closes the sheet
    // before it calls the view model.
    menuKey.value?.let { vm.row(it) }?.let { row ->
        val close = { menuKey.value = null }
        AqBottomSheet(onDismiss = close, title = row.title) {
            // Mark as read is offered only when the row has unread messages.
            if (row.unread > 0) AqListRow(AqIcons3.checkCheck, "Mark as read", { close(); vm.markRead(row) })
            AqListRow(if (row.pinned) AqIcons3.pinOff else AqIcons3.pin, if (row.pinned) "Unpin chat" else "Pin chat", { close(); vm.togglePin(row) })
            if (vm.isMuted(row)) AqListRow(AqIcons3.bell, "Unmute", { close(); vm.unmute(row) })
            else AqListRow(AqIcons3.bellOff, "Mute\u2026", { close(); muteKey.value = row.key })
            // Resolving applies only to direct chats, since only their conversation carries the
            // resolved flag.
            if (row is ChatItem.DirectChat) {
                if (row.conversation.resolved) AqListRow(AqIcons3.refresh, "Reopen chat", { close(); vm.setResolved(row, false) })
                else AqListRow(AqIcons3.checkCircle, "Mark as resolved", { close(); vm.setResolved(row, true) })
            }
            Spacer(Modifier.height(12.dp))
        }
    }
    // The sheet is told the current mute state. Picking a duration clears muteKey before it calls
    // vm.mute.
    muteKey.value?.let { vm.row(it) }?.let { row ->
        ThreadMuteSheet(
            muted = vm.isMuted(row),
            onPick = { duration -> muteKey.value = null; vm.mute(row, duration) },
            onDismiss = { muteKey.value = null },
        )
    }
}

/**
 * A chat row that swipes: right pins or unpins, left runs [onToggleMute] (mark read, mute or
 * unmute); either way the row springs back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsSwipeRow(
    item: ChatItem,
    typingAction: String?,
    now: Long,
    isOwner: Boolean,
    muted: Boolean,
    onOpen: () -> Unit,
    onChatMenu: () -> Unit,
    onTogglePin: () -> Unit,
    onToggleMute: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The swipe state below is remembered once with its lambda, so these wrappers make a swipe
    // call the latest callbacks, not those of the first composition.
    val pin by rememberUpdatedState(onTogglePin)
    val mute by rememberUpdatedState(onToggleMute)
    // This returns false for every value, so the box never settles dismissed. The action runs and
    // the row springs back, as the doc comment describes.
    val swipe = rememberSwipeToDismissBoxState(confirmValueChange = { v ->
        when (v) {
            SwipeToDismissBoxValue.StartToEnd -> pin()
            SwipeToDismissBoxValue.EndToStart -> mute()
            SwipeToDismissBoxValue.Settled -> Unit
        }
        false
    })
    SwipeToDismissBox(
        state = swipe,
        modifier = modifier,
        backgroundContent = {
            val toEnd = swipe.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            val (icon, label) = when {
                toEnd -> if (item.pinned) AqIcons3.pinOff to "Unpin" else AqIcons3.pin to "Pin"
                item.unread > 0 -> AqIcons3.checkCheck to "Read"
                muted -> AqIcons3.bell to "Unmute"
                else -> AqIcons3.bellOff to "Mute"
            }
            Row(
                Modifier.fillMaxSize().background(if (toEnd) Aq.accent else Aq.secondary).padding(horizontal = 24.dp),
                horizontalArrangement = if (toEnd) Arrangement.Start else Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(icon, null, tint = Aq.onAccent, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(8.dp))
                Text(label, color = Aq.onAccent, style = AqType.calloutStrong)
            }
        },
    ) {
        // A typing line, when given, replaces the last-message preview.
        ChatRow(
            item, typingAction ?: chatsPreview(item), now, isOwner, muted,
            onOpen, onTogglePin, onToggleMute, onChatMenu, Modifier.background(Aq.sand),
        )
    }
}

/** The last message as one line; a group's names its sender. */
private fun chatsPreview(item: ChatItem): String {
    // A chat with no last message shows an empty line.
    val last = when (item) {
        is ChatItem.DirectChat -> item.conversation.lastMessage
        is ChatItem.GroupChat -> item.group.lastMessage
    } ?: return ""
    // The sender is named only in groups, never for system messages or a blank name. For example,
    // "Sam" with "hi" gives "Sam: hi", while a direct chat shows just "hi".
    val sender = last.senderName?.takeIf { item is ChatItem.GroupChat && last.from != "system" && it.isNotBlank() }
    return if (sender != null) "$sender: ${last.preview}" else last.preview
}

/**
 * One chat: avatar, name and time, the [text] line (a preview, or who is typing), and the
 * pinned / muted / unread marks. Tap opens, long press opens the menu; pin and mute are also
 * offered as accessibility actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatRow(
    item: ChatItem,
    text: String,
    now: Long,
    isOwner: Boolean,
    muted: Boolean,
    onOpen: () -> Unit,
    onPin: () -> Unit,
    onMute: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A typing line is recognised by its "typing…" ending and is tinted with the accent colour
    // instead of muted.
    val typing = text.endsWith("typing\u2026")
    Row(
        modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onOpen, onLongClick = onMenu)
            .semantics {
                // These let accessibility services pin and mute without a swipe. Each label
                // follows the current state, and true reports the action as handled.
                customActions = listOf(
                    CustomAccessibilityAction(if (item.pinned) "Unpin" else "Pin") { onPin(); true },
                    CustomAccessibilityAction(if (muted) "Unmute" else "Mute") { onMute(); true },
                )
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (item) {
            is ChatItem.DirectChat -> AqAvatar(item.avatarUrl, item.title, item.id, 52.dp)
            is ChatItem.GroupChat -> AqGroupAvatar(item.avatarUrl, item.title, 52.dp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item.title, Modifier.weight(1f), color = Aq.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = if (item.unread > 0) AqType.rowTitleStrong else AqType.rowTitle,
                )
                // `now` is read so the stamp moves on with the minute tick.
                if (item.sortMs > 0 && now > 0) {
                    Text(Fmt.listTime(item.sortMs), color = if (item.unread > 0) Aq.unreadTime else Aq.muted, style = AqType.caption)
                }
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text, Modifier.weight(1f), color = if (typing) Aq.accentText else Aq.muted,
                    style = AqType.rowSubtitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Only direct chats carry a resolved flag, so group rows never show this tag.
                if (item is ChatItem.DirectChat && item.conversation.resolved) {
                    AqTag("Resolved", Modifier.padding(start = 6.dp), tone = AqTone.Success)
                }
                if (muted) Icon(AqIcons3.bellOff, "Muted", Modifier.padding(start = 6.dp).size(16.dp), tint = Aq.muted)
                if (item.pinned) Icon(AqIcons3.pin, "Pinned", Modifier.padding(start = 6.dp).size(16.dp), tint = Aq.muted)
                if (item.unread > 0) AqUnreadBadge(item.unread, Modifier.padding(start = 6.dp))
            }
            // The handled-by line shows only to owners, and only for direct chats whose
            // conversation names a staff member.
            val staff = (item as? ChatItem.DirectChat)?.conversation?.staff
            if (isOwner && staff != null) ChatHandledBy(staff, Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * The list when it has no rows: the load error with a retry, the private-chats card, no search
 * results, an empty filter with a way back to all chats, or the first-run invite.
 */
@Composable
fun ChatsEmpty(
    state: ChatsState,
    canCreateGroups: Boolean,
    onShareInvite: () -> Unit,
    onCreateGroup: () -> Unit,
    onRetry: () -> Unit,
    onAllChats: () -> Unit,
    chatPrivateEnabled: Boolean,
) {
    // Earlier branches win. An error shows even when a search or a filter is active, and the
    // private-chats card shows before any search or filter message.
    when {
        state.errorText != null -> AqEmptyState(
            AqIllustration.Offline, if (state.offline) "You're offline" else "Couldn't load your chats", state.errorText,
            actionLabel = "Try again", onAction = onRetry, actionPrimary = true,
        )
        chatPrivateEnabled -> ChatPrivateCard(Modifier.padding(16.dp))
        // The query is trimmed for display, so "  bob " reads as “bob”.
        state.query.isNotBlank() -> AqEmptyState(
            AqIllustration.EmptySearch, "No chats found", "No chat matches \u201c${state.query.trim()}\u201d.",
        )
        // Most filters read as "No <filter> chats", for example "No unread chats". Groups are
        // spelled out so the line does not read "No groups chats". A label with no name falls back
        // to "this label".
        state.filter != "all" -> AqEmptyState(
            AqIllustration.EmptyChats,
            when (state.filter) {
                "label" -> "No chats with ${state.labelName ?: "this label"}"
                "groups" -> "No group chats"
                else -> "No ${state.filter} chats"
            },
            actionLabel = "Show all chats", onAction = onAllChats,
        )
        else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AqEmptyState(
                AqIllustration.EmptyChats, "No chats yet", "Share your link and customers' messages show up here.",
                actionLabel = "Share my link", onAction = onShareInvite, actionPrimary = true,
            )
            // The extra button shows only to users who may create groups, as worked out in
            // ChatsScreen.
            if (canCreateGroups) AqSecondaryButton("New group", onCreateGroup, icon = AqIcons3.users)
        }
    }
}
