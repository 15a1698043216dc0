package com.pelnotix.staff.ui.starred

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.pelnotix.staff.getApp
import com.pelnotix.staff.data.ChatRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.StarItem
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.groupchat.GroupMemberAvatar
import com.pelnotix.staff.ui.groupchat.groupInfoCleanName
import com.pelnotix.staff.ui.groupchat.groupInfoMessageText
import com.pelnotix.staff.ui.groupchat.groupInfoWhen
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.util.Fmt
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Saved / Starred messages.
 *
 *  - Rows are grouped per source `ChatRef` under a chat header. When the screen
 *    was opened for one chat (`kind != null`) the headers are left out and the
 *    list is flat.
 *  - Tapping a card opens its chat at that message.
 *  - The star button removes the star and offers an undo snackbar.
 *  - Body per message type: text, image with caption, file, voice; deleted and
 *    system messages show an italic tombstone.
 *  - A "more" item pages further while a next cursor exists.
 *
 * The error item is shown only when there is no list to show.
 */

// ---------- grouping helper ----------

/**
 * Group [items] per parent chat, keeping the first-seen order of chats and items.
 */
private fun starredGroups(items: List<StarItem>): List<StarredGroup> {
    // Chats are keyed by kind and id together, so a group and a direct chat with the same id stay
    // apart. LinkedHashMap keeps chats in first-seen order, and each ArrayList keeps its items in
    // input order.
    val byChat = LinkedHashMap<String, ArrayList<StarItem>>()
    val ref = HashMap<String, ChatRef>()
    for (s in items) {
        val key = "${s.chat.kind}:${s.chat.id}"
        byChat.getOrPut(key) { ArrayList() }.add(s)
        // The first ChatRef seen for a key is the one used for the header. Later refs for the same
        // chat are ignored.
        if (key !in ref) ref[key] = s.chat
    }
    // Every key in byChat gets a ref in the same loop pass, so mapNotNull never drops a group.
    // Empty input gives an empty list.
    return byChat.entries.mapNotNull { (key, list) -> ref[key]?.let { nr -> StarredGroup(nr, list) } }
}

// ---------- screen ----------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StarredScreen(kind: String?, chatId: Long, nav: ChatNav) {
    // One view model per chat filter, so the filtered list and the all-chats list
    // don't share state.
    val vm: StarredViewModel = viewModel(key = "starred-${kind ?: "all"}-$chatId")
    // Rebinds whenever the chat filter changes.
    LaunchedEffect(kind, chatId) {
        vm.bind(kind, chatId)
    }
    val stState = vm.state.collectAsStateWithLifecycle()
    val st by stState

    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val user = LocalContext.current.getApp().store.user
    // Falls back to 0 with no signed-in user, so "You" then matches only a staff sender id of 0.
    val myUserId = user?.id ?: 0L

    // showSnackbar suspends until dismissed, so toasts are shown one at a time, in order. Keyed on
    // vm, collection restarts when the filter picks a new view model.
    LaunchedEffect(vm) {
        vm.toasts.collect { snackbar.showSnackbar(it) }
    }

    // Opened for a single chat: no per-chat headers.
    val singleChat = st.kind != null
    // Regrouping happens only when the item list changes.
    val groups = remember(st.items) { starredGroups(st.items) }

    val onOpen: (StarItem) -> Unit = { item ->
        val openById = if (item.chat.isGroup) nav.openGroup else nav.openDirect
        openById(item.chat.id, item.message.id)
    }
    val onToggleStar: (StarItem) -> Unit = { item ->
        AqHaptics.tap(view)
        // Undo is offered only for a non-negative result.
        val undoSeq = vm.unstar(item)
        if (undoSeq >= 0) {
            // This runs in the composition scope so the click handler returns at once while the
            // snackbar waits. The sequence from unstar travels with the item.
            scope.launch { UnstarUndoRunner(snackbar, vm, item, undoSeq).run() }
        }
    }

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = "Starred messages",
                onBack = nav.back,
                subtitle = if (singleChat) "In this chat"
                        else if (st.items.isNotEmpty()) starredCount(st.items.size) else null
            )

            PullToRefreshBox(
                isRefreshing = st.refreshing,
                onRefresh = { vm.load(true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                val error = st.error
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 48.dp),
                ) {
                    // The order of these branches matters. The skeleton wins over the error, and
                    // the error and empty states appear only with no items. A failed refresh over
                    // a loaded list keeps showing the list.
                    when {
                        // Skeletal placeholder on the first load.
                        st.items.isEmpty() && st.loading -> item(key = "skeleton", content = ComposableSingletonsStarredScreenKt.skeleton)
                        st.items.isEmpty() && error != null -> item(key = "error") { StarredErrorItem(error, vm)(this) }
                        st.items.isEmpty() -> item(key = "empty", content = ComposableSingletonsStarredScreenKt.empty)
                        else -> {
                            for (g in groups) {
                                if (!singleChat) {
                                    // Uses the same kind:id pair as the grouping, so each chat
                                    // gets exactly one header key. The "h:" prefix sets it apart
                                    // from card keys. LazyColumn rejects duplicate keys.
                                    item(key = "h:${g.chat.kind}:${g.chat.id}") {
                                        // A message id of 0 opens the chat without targeting a
                                        // message.
                                        StarredChatHeader(g.chat, g.items.size) {
                                            (if (g.chat.isGroup) nav.openGroup else nav.openDirect)(g.chat.id, 0L)
                                        }
                                    }
                                }
                                // Card keys must be unique across all groups, not only within one.
                                // animateItem relies on them staying stable.
                                items(g.items, key = { starredKey(it) }) { s ->
                                    StarredCard(
                                        s, myUserId,
                                        { onOpen(s) },
                                        { onToggleStar(s) },
                                        Modifier.animateItem(),
                                    )
                                }
                            }
                            // Paging is offered only while a cursor exists. It sits after every
                            // group, never inside one.
                            if (st.nextCursor != null) {
                                item(key = "more") { StarredLoadMoreItem(vm, stState)(this) }
                            }
                        }
                    }
                }
            }
        }
        AqSnackbarHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
        )
    }
}

/**
 * 1 gives "1 message", 3 gives "3 messages". It is called only for a non-empty list.
 */
private fun starredCount(n: Int): String = if (n == 1) "1 message" else "$n messages"

// ---------- group header ----------

@Composable
internal fun StarredChatHeader(chat: ChatRef, count: Int, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(AqShapes.buttonSmall)
            .clickable(
                role = Role.Button,
                onClickLabel = "Open ${chat.title}",
                onClick = onClick,
            )
            .padding(start = 4.dp, end = 4.dp, top = 14.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (chat.isGroup) {
            AqGroupAvatar(chat.avatarUrl, chat.title, 28.dp)
        } else {
            AqAvatar(chat.avatarUrl, chat.title, chat.id, 28.dp)
        }
        Spacer(Modifier.width(10.dp))
        // A title that cleans to blank falls back to a generic label.
        Text(
            groupInfoCleanName(chat.title).ifBlank { if (chat.isGroup) "Group" else "Chat" },
            Modifier.weight(1f),
            style = AqType.calloutStrong, color = Aq.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text("${count}", style = AqType.caption, color = Aq.textMuted)
        Spacer(Modifier.width(4.dp))
        Icon(AqIcons3.chevron, null, Modifier.size(16.dp), Aq.textMuted)
    }
}

// ---------- starred card ----------

/** Friendly sender label for a [Message] row. */
private fun starredSender(m: Message, myUserId: Long): String {
    if (m.isGroup) {
        // A null flag counts as not mine.
        if (m.mineFlag == true) return "You"
        return groupInfoCleanName(m.sender?.name).ifBlank { "Member" }
    }
    // 1:1 - staff messages sent by the current user read as "You".
    if (m.senderType == "staff" && m.senderId == myUserId) return "You"
    return groupInfoCleanName(m.senderName).ifBlank {
        if (m.senderType == "customer") "Customer" else "Team"
    }
}

@Composable
internal fun StarredCard(
    item: StarItem,
    myUserId: Long,
    onOpen: () -> Unit,
    onToggleStar: () -> Unit,
    modifier: Modifier,
) {
    val m = item.message
    Column(
        modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .aqCard(AqShapes.card)
            .clickable(
                role = Role.Button,
                onClickLabel = "Show in chat",
                onClick = onOpen,
            )
            .padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sender row, with the member avatar when the message carries a sender.
            val sender = m.sender
            if (sender != null) {
                GroupMemberAvatar(sender, 26.dp)
                Spacer(Modifier.width(8.dp))
            }
            // fill = false lets a long name shrink and ellipsize without pushing the time and star
            // off the row.
            Text(
                starredSender(m, myUserId),
                Modifier.weight(1f, fill = false),
                style = AqType.subhead, color = if (sender?.anonymous == true) Aq.textMuted else Aq.text,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text("  ·  ${groupInfoWhen(m.createdAt)}", style = AqType.meta, maxLines = 1, color = Aq.textMuted)
            // Pushes the star button to the trailing edge.
            Spacer(Modifier.weight(1f))
            // The starred state is implied by context; this button removes the star.
            AqIconButton(
                AqIcons3.starFilled, "Remove star",
                onClick = onToggleStar,
                tint = Aq.star,
            )
        }

        // Body - type-aware preview of the message.
        Box(Modifier.padding(end = 10.dp)) {
            StarredBody(m)
        }
    }
}

/**
 * Type-aware preview block used inside a starred card. Image = Coil
 * `AsyncImage` thumb of `media.url` 170 dp tall with the body trimmed below as
 * an optional caption. File = extension tile with the file name and size.
 * Voice = mic glyph with the message text. Deleted or system = italic tombstone.
 * Otherwise text body, ellipsized.
 */
@Composable
private fun StarredBody(m: Message) {
    // Returning early means deleted or system image, file and voice messages never render media.
    if (m.deleted || m.isSystem) {
        // Tombstone for deleted and system messages.
        Text(
            groupInfoMessageText(m),
            style = AqType.callout,
            color = Aq.tombstone,
            fontStyle = FontStyle.Italic,
        )
        return
    }
    val att = m.media
    when {
        // An image without a usable url matches no other branch and falls to the plain text body.
        m.type == "image" && att != null && att.url.isNotBlank() -> {
            Column {
                AsyncImage(
                    model = att.url,
                    contentDescription = "Photo",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(170.dp)
                        .clip(AqShapes.tile)
                        .background(Aq.skeletonBase),
                    contentScale = ContentScale.Crop,
                )
                // A whitespace-only caption is hidden along with its spacer.
                val cap = m.body?.trim().orEmpty()
                if (cap.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        cap,
                        style = AqType.body, color = Aq.text,
                        maxLines = 6, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        m.type == "file" -> {
            // File row - extension tile (or file icon) next to the file name and size.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Locale.US keeps uppercasing independent of the device locale. take(4) fits the
                // tile, so "xlsx" shows "XLSX" and "jpeg2" shows "JPEG". No extension shows the
                // file icon instead.
                val ext = att?.ext.orEmpty().uppercase(Locale.US).take(4)
                Box(
                    Modifier.size(40.dp).clip(AqShapes.tile).background(Aq.accentSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    if (ext.isNotEmpty()) {
                        Text(ext, style = AqType.tag, color = Aq.accentText)
                    } else {
                        Icon(AqIcons3.file, null, Modifier.size(20.dp), Aq.accentText)
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        att?.name ?: "Document",
                        style = AqType.calloutStrong, color = Aq.text,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    // A missing or zero size hides the size line.
                    val size = att?.size ?: 0L
                    if (size > 0L) {
                        Text(Fmt.bytes(size), style = AqType.rowSubtitle, color = Aq.muted)
                    }
                }
            }
        }
        m.type == "voice" -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(AqIcons3.mic, null, Modifier.size(18.dp), Aq.accentText)
                Spacer(Modifier.width(8.dp))
                Text(
                    groupInfoMessageText(m),
                    style = AqType.callout, color = Aq.text,
                )
            }
        }
        else -> {
            // Plain text body, up to eight lines.
            Text(
                m.body ?: "",
                style = AqType.body, color = Aq.text,
                maxLines = 8, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
