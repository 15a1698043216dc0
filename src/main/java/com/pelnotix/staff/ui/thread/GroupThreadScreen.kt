/*
 * Draws a group chat from GroupThreadViewModel's state flow and reports back to the model.
 * Snackbar notices come in from the model, and resume and pause go back to it as visibility. The
 * body is picked by priority: gone, private, search, first load, load error, empty, and only then
 * the message list. Bubble gestures reach the model through one remembered ThreadListActions, or
 * set local overlay state. Each overlay (message menu, delete, receipts, report, forward, photo,
 * mute) is driven by one remembered nullable message or boolean. Overlays are composed after the
 * main Box so they sit above it.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.groupchat.GroupInfoGoneState
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.owner.ChatPrivateCard
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqHeroBackground
import com.pelnotix.staff.ui.theme.aqHeroGradient
import com.pelnotix.staff.ui.theme.themeChatBackground
import kotlinx.coroutines.launch

/**
 * A group chat: header with the group's name, typing or privacy line and the group menu, pinned
 * messages, the shared message list or the in-group search results, and the shared composer with
 * @mentions; with the message menu, read receipts, delete, forward, report, photo and mute overlays.
 */
@Composable
fun GroupThreadScreen(vm: GroupThreadViewModel, chatNav: ChatNav) {
    // The StateFlow is collected once; s is the snapshot every branch below reads during this
    // composition.
    val st = vm.state.collectAsState()
    val s = st.value
    val app = vm.app
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val snackbar = remember { SnackbarHostState() }
    // Keyed on vm, so the notice collection starts once per model and is cancelled when the screen
    // leaves composition.
    LaunchedEffect(vm) { vm.notices.collect(SnackbarCollector(snackbar)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Only resume and pause are forwarded. The model sends read marks only while told it is
    // visible, so a chat behind another screen does not mark messages read.
    DisposableEffect(lifecycle, vm) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) vm.onScreenVisible(true)
            if (e == Lifecycle.Event.ON_PAUSE) vm.onScreenVisible(false)
        }
        lifecycle.addObserver(observer)
        // onDispose also reports not visible, because leaving composition need not be preceded by
        // ON_PAUSE.
        onDispose { lifecycle.removeObserver(observer); vm.onScreenVisible(false) }
    }
    // Keyed on app; the dispose result comes from VoicePlayerStopper, so its cleanup runs when the
    // screen leaves composition.
    DisposableEffect(app) { VoicePlayerStopper(app) }
    // Player state is read here so voice bubbles in the list recompose as playback moves.
    val play by app.voicePlayer.state.collectAsState()

    val g = s.group
    val viewer = s.viewer
    // Title fallback order: the live group name, then the name kept when the group went away, then
    // "Group" when the cleaned name is empty.
    val name = threadCleanName(g?.name ?: s.goneName).ifEmpty { "Group" }
    // Own messages read "You". Others use the sender reference's name, then the message's
    // senderName, then "Member" when the cleaned name is empty. The same label feeds the reply
    // bar, the menu, the photo title and search rows.
    val who: (Message) -> String = { m -> if (m.isMine) "You" else threadCleanName(m.sender?.name ?: m.senderName).ifEmpty { "Member" } }
    // Example: ["A"] gives "A is typing…", ["A", "B"] gives "A and B are typing…", and four names
    // give "4 people are typing…".
    val typingText = when (s.typing.size) {
        0 -> null
        1 -> "${s.typing[0]} is typing…"
        2 -> "${s.typing[0]} and ${s.typing[1]} are typing…"
        else -> "${s.typing.size} people are typing…"
    }
    // menuOpen and showMute are passed as MutableState, so ThreadHeaderActions can open the group
    // menu or the mute sheet itself.
    val menuOpen = remember { mutableStateOf(false) }
    val showMute = remember { mutableStateOf(false) }
    // Each overlay below is shown while its holder is non-null and closes by setting it back to
    // null.
    var menuFor by remember { mutableStateOf<Message?>(null) }
    var deleteFor by remember { mutableStateOf<Message?>(null) }
    var forwardFor by remember { mutableStateOf<Message?>(null) }
    var receiptsFor by remember { mutableStateOf<Message?>(null) }
    var reportFor by remember { mutableStateOf<Message?>(null) }
    var photoOf by remember { mutableStateOf<Message?>(null) }
    // Only incremented here, once per tap on the pinned bar; PinnedBar gets the running value.
    var pinIndex by remember { mutableIntStateOf(0) }

    // Per-message download progress keyed by id. The same map is given to ThreadFiles and to each
    // openThreadFile call, so both work on one set of values.
    val progress = remember { mutableStateMapOf<Long, Float>() }
    // The files lambda is remembered per vm only; reading openUrl through this State gives it the
    // current chatNav.openUrl instead of the one from the first composition.
    val openUrl = rememberUpdatedState(chatNav.openUrl)
    // Display name falls back from the media name to the local file name to "Document". A blank
    // mime becomes application/octet-stream. The URL is the download URL unless blank, else the
    // media URL or an empty string.
    val files = remember(vm) {
        ThreadFiles(progress) { m ->
            val media = m.media
            scope.launch {
                openThreadFile(context, "g${vm.groupId}", m, media?.name ?: m.localFileName ?: "Document", progress, app,
                    vm, media?.mime?.ifBlank { null } ?: "application/octet-stream", openUrl,
                    media?.downloadUrl?.ifBlank { null } ?: media?.url.orEmpty())
            }
        }
    }
    // Remembered per vm so the list gets a stable object. The lambdas write menuFor and photoOf
    // through their state delegates, so they still open overlays after recompositions.
    val actions = remember(vm) {
        // onPlay prefers the local file and does nothing when neither path exists. onSeek passes 0
        // when the duration is unknown. onSwipeReply asks menuCaps first, so a swipe can reply
        // only where the menu would offer Reply.
        ThreadListActions(
            onLongPress = { menuFor = it },
            onImage = { photoOf = it },
            onPlay = { m -> (m.localPath ?: m.media?.url)?.let { app.voicePlayer.toggle(m.id, it) } },
            onSpeed = { app.voicePlayer.cycleSpeed() },
            onSeek = { m, f -> app.voicePlayer.seek(m.id, f, m.media?.durationMs ?: 0L) },
            onRetry = vm::retry,
            onQuote = vm::jumpTo,
            onFile = files.open,
            onSwipeReply = { m -> if (vm.menuCaps(m).reply) vm.setReplyTo(m) },
            onReaction = vm::react,
            onSenderClick = { chatNav.openGroupInfo(vm.groupId) },
            onLoadOlder = vm::loadOlder,
            onLoadNewer = vm::loadNewer,
            onJumpLatest = vm::jumpToLatest,
        )
    }
    // Hoisted here so the jump button can read firstVisibleItemIndex and scroll the same list.
    val listState = rememberLazyListState()

    // The outer Box lets the snackbar host float over the column instead of taking a row in it.
    Box(Modifier.fillMaxSize().themeChatBackground()) {
        Column(Modifier.fillMaxSize()) {
            // With search open, the search bar takes the header's place, and the pinned bar, jump
            // button and composer are hidden below.
            if (s.searchOpen) {
                Row(Modifier.fillMaxWidth().background(Aq.surface).statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    AqIconButton(AqIcons3.back, "Close search", { vm.closeSearch() })
                    AqSearchField(s.searchQuery, vm::setSearchQuery, Modifier.weight(1f).padding(end = 8.dp), "Search in group")
                }
            } else {
                // The bar's look follows AqTopBar; the title column opens the group info.
                val ink = if (Aq.heroHeaders) Aq.onHero else Aq.text
                // Hero headers get the gradient and white-on-hero ink; otherwise the hero
                // background with normal text ink.
                Box(Modifier.fillMaxWidth().then(if (Aq.heroHeaders) Modifier.aqHeroGradient() else Modifier.aqHeroBackground())
                    .windowInsetsPadding(WindowInsets.statusBars)) {
                    // Children that take LocalContentColor follow the header ink without each
                    // being given a tint.
                    CompositionLocalProvider(LocalContentColor provides ink) {
                        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 2.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            AqIconButton(AqIcons3.back, "Back", chatNav.back, tint = ink)
                            // Tapping the title area opens group info only once the group has
                            // loaded and has not gone away.
                            Column(
                                Modifier.weight(1f)
                                    .clickable(enabled = g != null && s.gone == null, role = Role.Button, onClickLabel = "Group info") {
                                        chatNav.openGroupInfo(vm.groupId)
                                    }
                                    .padding(vertical = 6.dp),
                            ) {
                                Text(name, color = ink, style = AqType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                GroupStatusLine(s.gone, typingText, g)
                            }
                            ThreadHeaderActions(s.gone, g, vm, menuOpen, chatNav, viewer?.can, viewer, showMute)
                        }
                    }
                }
            }
            // offline is set by the model when a call fails without a connection and cleared by
            // the next successful send or load.
            if (s.offline) {
                Text("Offline. Messages are sent when the connection is back.", style = AqType.caption, color = Aq.warningText,
                    modifier = Modifier.fillMaxWidth().background(Aq.warningTint).padding(horizontal = 16.dp, vertical = 6.dp))
            }
            // Each pin tap jumps to its message and then advances pinIndex.
            if (!s.searchOpen && s.gone == null) PinnedBar(s.pinned, pinIndex, { pin -> vm.jumpTo(pin.messageId); pinIndex++ })
            Box(Modifier.weight(1f)) {
                val gone = s.gone
                // Branch order matters: gone hides everything, a private chat hides messages, and
                // the spinner or error appear only while no messages are held. A failed refresh
                // therefore keeps the list on screen.
                when {
                    gone != null -> GroupInfoGoneState(gone, s.goneName.orEmpty(), chatNav.back, Modifier.background(Aq.sand).fillMaxSize())
                    s.privateText != null -> ChatPrivateCard(Modifier.padding(16.dp), message = s.privateText)
                    s.searchOpen -> GroupSearchPanel(s, who, vm::pickSearchResult)
                    s.loading && s.messages.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp), color = Aq.accent)
                    s.error != null && s.messages.isEmpty() -> AqEmptyState(
                        AqIllustration.Offline, "Could not load this group", s.error, actionLabel = "Try again",
                        onAction = { vm.load(reset = true, initial = true) },
                    )
                    s.messages.isEmpty() -> AqEmptyState(AqIllustration.EmptyGroups, "No messages yet", "Say hello to the group.")
                    else -> ThreadMessageList(
                        rows = remember(s.messages, s.hiddenIds, s.unreadDividerId) {
                            // threadRows runs again only when the messages, the hidden ids or the
                            // divider id change.
                            threadRows(s.messages, s.hiddenIds, s.unreadDividerId, s.unreadDividerCount)
                        },
                        listState = listState, highlightId = s.highlightId, scrollTo = s.scrollTo,
                        loadingOlder = s.loadingOlder, play = play, files = files, actions = actions,
                    )
                }
                // Shown when messages arrived while reading further back, when newer pages exist
                // beyond the window, or when scrolled past the sixth item.
                if (!s.searchOpen && s.gone == null && (s.newWhileAway > 0 || s.hasMoreAfter || listState.firstVisibleItemIndex > 6)) {
                    // A tap asks the model for the newest messages and also scrolls this list to
                    // item 0.
                    AqIconButton(
                        AqIcons3.chevronDown,
                        if (s.newWhileAway > 0) "${s.newWhileAway} new messages" else "Go to the newest message",
                        { actions.onJumpLatest(); scope.launch { listState.scrollToItem(0) } },
                        Modifier.align(Alignment.BottomEnd).padding(12.dp).background(Aq.surface, CircleShape),
                        tint = Aq.accentText,
                    )
                }
            }
            // viewer?.isMember == true also proves viewer non-null, which lets viewer.can be read
            // below without a null check.
            if (s.privateText == null && !s.searchOpen && s.gone == null && viewer?.isMember == true) {
                ThreadComposer(
                    vm, s.replyTo, s.replyTo?.let(who) ?: "", s.editing, s.quickReplies,
                    canSend = viewer.can.send, allowAttach = true, allowVoice = true, onNotice = vm::notice,
                    showMentions = true, mentionCandidates = s.mentionCandidates, onMention = vm::pickMention,
                )
            }
        }
        // The 72 dp bottom padding keeps snackbars above the composer.
        AqSnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp))
    }

    // Each callback also closes the menu. Forward, info, report and delete pass the message to a
    // second overlay, so the menu goes as that overlay opens.
    menuFor?.let { m ->
        val close = { menuFor = null }
        // Copy puts the body, or an empty string, on the clipboard and confirms with a "Copied"
        // notice. The star and pin actions send the inverse of the message's current flag.
        ThreadMessageMenu(
            m, vm.menuCaps(m), who(m), onDismiss = close,
            onReact = { vm.react(m, it); close() },
            onReply = { vm.setReplyTo(m); close() },
            onCopy = { clipboard.setText(AnnotatedString(m.body.orEmpty())); vm.notice("Copied"); close() },
            onForward = { forwardFor = m; close() },
            onStar = { vm.setStarred(m, m.starred != true); close() },
            onPin = { vm.setMessagePinned(m, !m.pinned); close() },
            onEdit = { vm.startEdit(m); close() },
            onInfo = { receiptsFor = m; close() },
            onReport = { reportFor = m; close() },
            onDelete = { deleteFor = m; close() },
        )
    }
    // Caps are read again when the dialog shows, so it reflects the viewer's rights at that
    // moment.
    deleteFor?.let { m ->
        val caps = vm.menuCaps(m)
        ThreadDeleteDialog(
            forEveryone = caps.deleteEveryone, allowForMe = caps.deleteForMe,
            onEveryone = { vm.deleteForEveryone(m); deleteFor = null },
            onForMe = { vm.deleteForMe(m); deleteFor = null },
            onDismiss = { deleteFor = null },
        )
    }
    // The receipts sheet takes the group id with the message and closes by clearing receiptsFor.
    receiptsFor?.let { m -> ThreadReceiptsSheet(vm.groupId, m) { receiptsFor = null } }
    // The dialog's reason and details go straight to reportMessage, and the dialog closes at once
    // without waiting for the result.
    reportFor?.let { m ->
        ThreadReportMessageDialog(onSubmit = { reason, details -> vm.reportMessage(m, reason, details); reportFor = null }, onDismiss = { reportFor = null })
    }
    // Results of the forward come back as a snackbar notice through vm::notice.
    forwardFor?.let { m -> ForwardSheet("group", m, onDismiss = { forwardFor = null }, onDone = vm::notice) }
    // The local file is shown first when it exists, so a photo still being sent can be opened.
    photoOf?.let { m ->
        PhotoViewer(m.localPath ?: m.media?.url.orEmpty(), { photoOf = null }, caption = m.body, title = who(m))
    }
    // The sheet is told whether the viewer is muted now, and picking a mode closes it before the
    // request completes.
    if (showMute.value) {
        ThreadMuteSheet(viewer?.muted == true, onPick = { vm.mute(it); showMute.value = false }, onDismiss = { showMute.value = false })
    }
}

/** The in-group search results: a count header and one row per hit; tapping a hit shows it in the chat. */
@Composable
private fun GroupSearchPanel(s: GroupThreadState, who: (Message) -> String, onPick: (Message) -> Unit) {
    // Branch order: the spinner shows only while searching with no hits yet, so earlier hits stay
    // visible during a new search. An error wins over "nothing matches". Otherwise the list is
    // drawn, and it is empty before the first search finishes.
    Box(Modifier.fillMaxSize().background(Aq.surface)) {
        when {
            s.searching && s.searchResults.isEmpty() ->
                CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp), color = Aq.accent)
            s.searchError != null -> AqEmptyState(AqIllustration.Offline, "Could not search", s.searchError)
            s.searchDone && s.searchResults.isEmpty() ->
                AqEmptyState(AqIllustration.EmptySearch, "Nothing matches “${s.searchQuery.trim()}”", "Try other words.")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                val hits = s.searchResults
                // The item classes are invoked inside lambdas: handed on as they are, their composable invoke is never reached.
                if (hits.isNotEmpty()) item(key = "count") { SearchCountHeader(hits.size)(this) }
                // One content object serves every row; it receives the hits, the pick callback,
                // the query, Aq.accentSoft and the name function.
                val row = ThreadItemContent(hits, onPick, s.searchQuery, Aq.accentSoft, who)
                // Rows are keyed by message id, cast back from the hits list.
                items(
                    hits.size,
                    key = ItemKeyFunction({ (it as Message).id }, hits),
                    contentType = ItemContentTypeFunction(NoContentType, hits),
                    itemContent = { row(this, it) },
                )
            }
        }
    }
}
