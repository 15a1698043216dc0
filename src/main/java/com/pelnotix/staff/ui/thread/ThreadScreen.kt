/*
 * Draws one customer conversation from the view model's state and forwards every user action back
 * to that model. Each recomposition reads one snapshot `s` of the state flow; the top bar,
 * banners, pinned bar, message area and composer are picked from its flags, while remembered local
 * holders decide which overlay is open. The overlays are composed after the main Box, so they sit
 * above the chat. A lifecycle observer reports resume and pause to the model, and the screen
 * reports itself hidden again when it leaves composition.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.customer.CustomerInfoSheet
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.owner.ChatPrivateCard
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.themeChatBackground
import com.pelnotix.staff.util.Fmt
import kotlinx.coroutines.launch

/**
 * The direct chat with one customer: header with calls and the chat menu, pinned messages, the
 * message list or the in-chat search results, and the composer; with the message menu, delete,
 * forward, photo, mute, customer, labels and report overlays.
 */
@Composable
fun ThreadScreen(model: ThreadViewModel, chatNav: ChatNav) {
    // The whole State is kept in `st` because the header content takes it, while `s` is the
    // snapshot read during this composition.
    val st = model.state.collectAsState()
    val s = st.value
    val app = model.app
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the model, so notices are collected into the snackbar for as long as this model is
    // shown, and collection restarts if the model changes.
    LaunchedEffect(model) { model.notices.collect(SnackbarCollector(snackbar)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Visibility follows resume and pause, and onDispose also reports false. Without that, the
    // model would keep marking messages read and keep itself as the open conversation after the
    // screen is gone.
    DisposableEffect(lifecycle, model) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) model.onScreenVisible(true)
            if (e == Lifecycle.Event.ON_PAUSE) model.onScreenVisible(false)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); model.onScreenVisible(false) }
    }
    // Whatever VoicePlayerStopper returns is this effect's dispose result, so it runs when `app`
    // changes or the screen leaves composition.
    DisposableEffect(app) { VoicePlayerStopper(app) }
    val play by app.voicePlayer.state.collectAsState()

    val conv = s.conversation
    val customer = conv?.customer
    // A display name made only of invisible characters cleans to "" and falls back to "Chat".
    val name = threadCleanName(customer?.displayName).ifEmpty { "Chat" }
    // My own rows show "You". Other rows use the cleaned sender name, and when that is empty they
    // use the chat name.
    val who: (Message) -> String = { m -> if (m.isMine) "You" else threadCleanName(m.senderName).ifEmpty { name } }
    // The first match wins: typing beats online, and online beats last seen. The last-seen line
    // appears only when the parsed time is above zero, and no subtitle appears otherwise.
    val presence = when {
        s.customerTyping -> Presence("typing…", true)
        customer?.online == true -> Presence("Online", true)
        customer != null && Fmt.parseIso(customer.lastSeenAt) > 0 -> Presence(Fmt.lastSeen(Fmt.parseIso(customer.lastSeenAt)), false)
        else -> null
    }
    // These plain MutableState holders are passed as objects to the header content, which can flip
    // them to open the menu and the sheets.
    val menuOpen = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    val showMute = remember { mutableStateOf(false) }
    val showLabels = remember { mutableStateOf(false) }
    val showReport = remember { mutableStateOf(false) }
    // Each non-null holder opens one overlay for that message; setting it back to null closes the
    // overlay.
    var menuFor by remember { mutableStateOf<Message?>(null) }
    var deleteFor by remember { mutableStateOf<Message?>(null) }
    var forwardFor by remember { mutableStateOf<Message?>(null) }
    var photoOf by remember { mutableStateOf<Message?>(null) }
    // This index goes up by one on each tap of the pinned bar, after the jump to that pin.
    var pinIndex by remember { mutableIntStateOf(0) }

    // One map shared by the file helper and openThreadFile, kept across recompositions.
    val progress = remember { mutableStateMapOf<Long, Float>() }
    // The file lambda below is remembered per model only, so it reads openUrl through this holder
    // to get the current chatNav value rather than the one from first composition.
    val openUrl = rememberUpdatedState(chatNav.openUrl)
    // The MIME type falls back to "application/octet-stream" when it is missing or blank. The link
    // prefers downloadUrl, then url, then "".
    val files = remember(model) {
        ThreadFiles(progress) { m ->
            val media = m.media
            scope.launch {
                openThreadFile(context, "c${model.conversationId}", m, media?.name ?: m.localFileName ?: "Document", progress, app,
                    model, media?.mime?.ifBlank { null } ?: "application/octet-stream", openUrl,
                    media?.downloadUrl?.ifBlank { null } ?: media?.url.orEmpty())
            }
        }
    }
    // Remembered per model, so the list receives stable callbacks. onPlay prefers the local
    // recording over the server URL and does nothing when both are null. onSeek passes a duration
    // of 0 when it is unknown.
    val actions = remember(model) {
        ThreadListActions(
            onLongPress = { menuFor = it },
            onImage = { photoOf = it },
            onPlay = { m -> (m.localPath ?: m.media?.url)?.let { app.voicePlayer.toggle(m.id, it) } },
            onSpeed = { app.voicePlayer.cycleSpeed() },
            onSeek = { m, f -> app.voicePlayer.seek(m.id, f, m.media?.durationMs ?: 0L) },
            onRetry = model::retry,
            onQuote = model::jumpTo,
            onFile = files.open,
            onSwipeReply = model::setReplyTo,
            onReaction = model::react,
            onSenderClick = null,
            onLoadOlder = model::loadOlder,
            onLoadNewer = model::loadNewer,
            onJumpLatest = model::jumpToLatest,
        )
    }
    // The jump button below reads this state's first visible index.
    val listState = rememberLazyListState()

    Box(Modifier.fillMaxSize().themeChatBackground()) {
        Column(Modifier.fillMaxSize()) {
            if (s.searchOpen) {
                // While search is open, this row replaces the whole top bar, including the back
                // button and the header actions.
                Row(Modifier.fillMaxWidth().background(Aq.surface).statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    AqIconButton(AqIcons3.back, "Close search", { model.closeSearch() })
                    AqSearchField(s.searchQuery, model::setSearchQuery, Modifier.weight(1f).padding(end = 8.dp), "Search in chat")
                }
            } else {
                // The content classes are called directly: their composable invoke has no plain function bridge.
                val header = ThreadHeaderBarContent(
                    app.store.user?.canCall == true, chatNav, model, menuOpen, customer, conv?.resolved == true, conv,
                    showInfo, st, showMute, showLabels, showReport,
                )
                // `this` is the actions RowScope, which the header content needs in order to lay
                // out its buttons.
                AqTopBar(title = name, onBack = chatNav.back, subtitle = presence?.text, actions = { header(this) })
            }
            if (s.offline) {
                Text("Offline. Messages are sent when the connection is back.", style = AqType.caption, color = Aq.warningText,
                    modifier = Modifier.fillMaxWidth().background(Aq.warningTint).padding(horizontal = 16.dp, vertical = 6.dp))
            }
            // Pins are hidden during search because tapping one jumps inside the message list,
            // which search replaces.
            if (!s.searchOpen) PinnedBar(s.pinned, pinIndex, { pin -> model.jumpTo(pin.messageId); pinIndex++ })
            Box(Modifier.weight(1f)) {
                // Branch order matters. The private card beats search, and search beats every load
                // state. The spinner and the error page appear only while no messages are held;
                // with messages held, load errors reach the snackbar instead.
                when {
                    s.privateText != null -> ChatPrivateCard(Modifier.padding(16.dp), message = s.privateText)
                    s.searchOpen -> ThreadSearchPanel(s, who, model::pickSearchResult)
                    s.loading && s.messages.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp), color = Aq.accent)
                    s.error != null && s.messages.isEmpty() -> AqEmptyState(
                        AqIllustration.Offline, "Could not load this chat", s.error, actionLabel = "Try again",
                        onAction = { model.load(initial = true) },
                    )
                    s.messages.isEmpty() -> AqEmptyState(AqIllustration.EmptySearch, "No messages yet", "Say hello to $name.")
                    else -> ThreadMessageList(
                        rows = remember(s.messages, s.hiddenIds, s.unreadDividerId) {
                            // Rows are rebuilt only when the messages, the hidden ids or the
                            // divider id change.
                            threadRows(s.messages, s.hiddenIds, s.unreadDividerId, s.unreadDividerCount)
                        },
                        listState = listState, highlightId = s.highlightId, scrollTo = s.scrollTo,
                        loadingOlder = s.loadingOlder, play = play, files = files, actions = actions,
                    )
                }
                // The button shows when unseen messages were counted, when the window stops short
                // of the newest page, or when the list has scrolled past index 6. For example,
                // with newWhileAway = 3 it reads "3 new messages". A tap asks the model for the
                // newest messages and also scrolls to item 0.
                if (!s.searchOpen && (s.newWhileAway > 0 || s.hasMoreAfter || listState.firstVisibleItemIndex > 6)) {
                    AqIconButton(
                        AqIcons3.chevronDown,
                        if (s.newWhileAway > 0) "${s.newWhileAway} new messages" else "Go to the newest message",
                        { actions.onJumpLatest(); scope.launch { listState.scrollToItem(0) } },
                        Modifier.align(Alignment.BottomEnd).padding(12.dp).background(Aq.surface, androidx.compose.foundation.shape.CircleShape),
                        tint = Aq.accentText,
                    )
                }
            }
            // The composer is hidden both for a private chat and during search.
            if (s.privateText == null && !s.searchOpen) {
                ThreadComposer(
                    model, s.replyTo, s.replyTo?.let(who) ?: "", s.editing, s.quickReplies,
                    canSend = true, allowAttach = true, allowVoice = true, onNotice = model::notice,
                )
            }
        }
        // The 72 dp bottom padding lifts the snackbar above the composer area.
        AqSnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp))
    }

    // Every menu action closes the menu. Forward and delete first store the message so that their
    // own overlay opens next. Star treats a null value as unstarred and so sets it to true.
    menuFor?.let { m ->
        val close = { menuFor = null }
        ThreadMessageMenu(
            m, model.menuCaps(m), who(m), onDismiss = close,
            onReact = { model.react(m, it); close() },
            onReply = { model.setReplyTo(m); close() },
            onCopy = { clipboard.setText(AnnotatedString(m.body.orEmpty())); model.notice("Copied"); close() },
            onForward = { forwardFor = m; close() },
            onStar = { model.setStarred(m, m.starred != true); close() },
            onPin = { model.setMessagePinned(m, !m.pinned); close() },
            onEdit = { model.startEdit(m); close() },
            onInfo = close, onReport = close,
            onDelete = { deleteFor = m; close() },
        )
    }
    // The capabilities are worked out again here, so the dialog offers only the delete options the
    // message still allows.
    deleteFor?.let { m ->
        val caps = model.menuCaps(m)
        ThreadDeleteDialog(
            forEveryone = caps.deleteEveryone, allowForMe = caps.deleteForMe,
            onEveryone = { model.deleteForEveryone(m); deleteFor = null },
            onForMe = { model.deleteForMe(m); deleteFor = null },
            onDismiss = { deleteFor = null },
        )
    }
    forwardFor?.let { m -> ForwardSheet("direct", m, onDismiss = { forwardFor = null }, onDone = model::notice) }
    // A photo that is still being sent opens from its local file; otherwise the server URL is
    // used, or "" when it is missing.
    photoOf?.let { m ->
        PhotoViewer(m.localPath ?: m.media?.url.orEmpty(), { photoOf = null }, caption = m.body, title = who(m))
    }
    if (showMute.value) {
        ThreadMuteSheet(s.muted, onPick = { model.mute(it); showMute.value = false }, onDismiss = { showMute.value = false })
    }
    // The customer sheets need both the customer and the conversation. A flag set while either is
    // null renders nothing.
    if (customer != null && conv != null) {
        if (showInfo.value) {
            CustomerInfoSheet(
                customer, id = model.conversationId, pinned = conv.pinned, onTogglePin = { model.setPinned(!conv.pinned) },
                onCustomerChanged = model::setCustomer, onDismiss = { showInfo.value = false }, showActions = true,
                onReport = { showInfo.value = false; showReport.value = true }, assignee = conv.staff,
            )
        }
        if (showLabels.value) ChatGroupsDialog(customer, onSaved = model::setCustomer, onDismiss = { showLabels.value = false })
        if (showReport.value) {
            // The local customer changes only when the report also blocked them; a report without
            // a block leaves the customer untouched.
            ChatReportDialog(
                model.conversationId, name, customer.blocked,
                onReported = { blocked -> if (blocked) model.setCustomer(customer.copy(blocked = true)) },
                onDismiss = { showReport.value = false },
            )
        }
    }
}

/** The in-chat search results: a count header and one row per hit; tapping a hit shows it in the chat. */
@Composable
private fun ThreadSearchPanel(s: ThreadState, who: (Message) -> String, onPick: (Message) -> Unit) {
    // The spinner shows only while a search runs with no results yet. An error beats the empty
    // message. A blank query with no search done falls through to an empty list.
    Box(Modifier.fillMaxSize().background(Aq.surface)) {
        when {
            s.searching && s.searchResults.isEmpty() ->
                CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp), color = Aq.accent)
            s.searchError != null -> AqEmptyState(AqIllustration.Offline, "Could not search", s.searchError)
            s.searchDone && s.searchResults.isEmpty() ->
                AqEmptyState(AqIllustration.EmptySearch, "Nothing matches “${s.searchQuery.trim()}”", "Try other words.")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                val hits = s.searchResults
                val count = SearchCountHeader(hits.size)
                val row = ThreadItemContent(hits, onPick, s.searchQuery, Aq.accentSoft, who)
                // The count header appears only when there are hits. Rows are keyed by message id.
                if (hits.isNotEmpty()) item(key = "count") { count(this) }
                items(hits.size, key = ItemKeyFunction({ (it as Message).id }, hits), contentType = ItemContentTypeFunction(NoContentType, hits)) { row(this, it) }
            }
        }
    }
}
