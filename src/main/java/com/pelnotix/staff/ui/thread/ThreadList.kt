/*
 * Turns a thread's messages into display rows and draws them as a scrolling chat list. threadRows
 * flattens messages into day separators, an optional unread separator and message rows flagged as
 * the first or last of a run. ThreadMessageList reverses those rows into a bottom-anchored lazy
 * list, answers scroll requests, keeps the newest message in view and asks for older or newer
 * pages through the caller's actions. Each message row goes to ThreadBubble, which picks a body by
 * message type, then adds the time, tick and reactions. The caller owns the list state, while the
 * shared PlayState and ThreadFiles drive voice playback and file progress.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.ReplyRef
import com.pelnotix.staff.media.PlayState
import com.pelnotix.staff.media.VoiceWaves
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqMessageTick
import com.pelnotix.staff.ui.theme.AqSenderName
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSystemPill
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqBubble
import com.pelnotix.staff.util.Fmt
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The rows a thread shows, oldest first: a day separator before the first message of each day, the unread
 * separator before [unreadDividerId], and every message not in [hidden], marked where a run of
 * messages from one side (in a group, one sender) starts and ends.
 */
fun threadRows(messages: List<Message>, hidden: Set<Long>, unreadDividerId: Long?, unreadCount: Int): List<ThreadRow> {
    // Hidden messages are dropped before neighbours are looked up, so two messages on either side
    // of a hidden one can still form a single run.
    val shown = messages.filter { it.id !in hidden }
    // The day key is the epoch day in the device's zone. A message with no timestamp (createdMs of
    // 0 or less) gets -1, which never produces a separator but still compares equal to other
    // undated messages.
    fun day(m: Message) = if (m.createdMs > 0) Instant.ofEpochMilli(m.createdMs).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay() else -1L
    val out = ArrayList<ThreadRow>()
    // Day keys already emitted; a day that shows up again later in the list never gets a second
    // separator.
    val days = HashSet<Long>()
    shown.forEachIndexed { i, m ->
        val prev = shown.getOrNull(i - 1)
        val next = shown.getOrNull(i + 1)
        // The day separator is added before the unread separator when both belong to the same
        // message.
        if (day(m) >= 0 && days.add(day(m))) out += ThreadRow.Day(day(m), Fmt.dayLabel(m.createdMs), m.createdAt)
        if (m.id == unreadDividerId) out += ThreadRow.Unread(unreadCount)
        // A neighbour joins this message's run when it is on the same side, has the same sender
        // key in a group, is not a system message and falls on the same day. For example, mine,
        // mine, theirs on one day gives first/last flags of (true, false), (false, true) and
        // (true, true).
        fun joins(o: Message?) = o != null && o.isMine == m.isMine && (!m.isGroup || o.sender?.key == m.sender?.key) &&
            !o.isSystem && day(o) == day(m)
        // ThreadBubble uses these flags for top spacing, for the bubble shape and for the sender
        // name.
        out += ThreadRow.Msg(m, first = !joins(prev), last = !joins(next))
    }
    return out
}

/**
 * The message list shared by the direct and group threads, newest at the bottom. Nearing the top
 * loads older pages, reaching the bottom of a window opened further back loads newer ones, and a
 * [scrollTo] request brings its message into view.
 */
@Composable
fun ThreadMessageList(
    rows: List<ThreadRow>,
    listState: LazyListState,
    highlightId: Long?,
    scrollTo: ThreadScrollRequest?,
    loadingOlder: Boolean,
    play: PlayState,
    files: ThreadFiles,
    actions: ThreadListActions,
    modifier: Modifier = Modifier,
) {
    // Reversed, so index 0 is the newest row and the list rests at the bottom.
    val items = remember(rows) { rows.asReversed() }
    // Runs again whenever the request changes. An id that is not among the loaded rows does
    // nothing.
    LaunchedEffect(scrollTo) {
        val id = scrollTo?.messageId ?: return@LaunchedEffect
        val i = items.indexOfFirst { it is ThreadRow.Msg && it.m.id == id }
        // At once, also before the list's first layout (where a scroll waits), so the keep-at-bottom
        // effect below finds the list away from the bottom.
        if (i >= 0) listState.requestScrollToItem(i)
    }
    // A new message at the bottom stays in view when the list was resting there.
    val newest = (items.firstOrNull() as? ThreadRow.Msg)?.m?.let { it.clientUid ?: it.id.toString() }
    // Keyed on the newest row's clientUid, or its id when there is none, so it fires when a
    // different message becomes the newest. An index of 1 or less still counts as resting at the
    // bottom: when a message arrives, the previous newest row moves to index 1.
    LaunchedEffect(newest) { if (listState.firstVisibleItemIndex <= 1) listState.scrollToItem(0) }
    // Restarting on a size change means the near-the-top threshold follows the new row count.
    LaunchedEffect(listState, items.size) {
        // Watches the last and first visible indices together; because of distinctUntilChanged,
        // the actions fire only when one of them changes, not on every frame.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { (last, first) ->
                if (last != null && last >= items.size - 3) actions.onLoadOlder()
                // In the reversed list the highest index is the oldest row. With 50 rows, a last
                // visible index of 47 already meets the threshold of 47 and asks for older rows. A
                // first index of 0 means the newest loaded row is on screen, and onLoadNewer
                // decides whether anything newer exists.
                if (first == 0) actions.onLoadNewer()
            }
    }
    // With reverseLayout, index 0 is drawn at the bottom, so newest-first items read oldest at the
    // top.
    LazyColumn(modifier.fillMaxSize(), state = listState, reverseLayout = true, contentPadding = PaddingValues(vertical = 8.dp)) {
        // Stable keys keep the scroll position when pages are added. The "m" and "d" prefixes keep
        // a message id and a day key with the same number apart, and a single unread row can use a
        // fixed key.
        items(items, key = { r ->
            when (r) {
                is ThreadRow.Msg -> r.m.clientUid ?: "m${r.m.id}"
                is ThreadRow.Day -> "d${r.key}"
                is ThreadRow.Unread -> "unread"
            }
        }) { r ->
            when (r) {
                is ThreadRow.Day -> AqSystemPill(r.label, Modifier.fillMaxWidth(), onWallpaper = true)
                is ThreadRow.Unread -> AqSystemPill(
                    if (r.count == 1) "1 unread message" else "${r.count} unread messages", Modifier.fillMaxWidth(), onWallpaper = true,
                )
                is ThreadRow.Msg -> ThreadBubble(r, r.m.id == highlightId, play, files.progress[r.m.id], files, actions)
            }
        }
        // Added after the oldest row, so with the reversed layout the spinner sits at the very
        // top.
        if (loadingOlder) item(key = "older") {
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Aq.accent, strokeWidth = 2.dp)
            }
        }
    }
}

/** One message: its bubble (quote, body by type, caption, time and tick) and its reactions. */
@Composable
private fun ThreadBubble(
    row: ThreadRow.Msg,
    highlighted: Boolean,
    play: PlayState,
    progress: Float?,
    files: ThreadFiles,
    actions: ThreadListActions,
) {
    val m = row.m
    // System messages appear as a centred pill, with no bubble, time or reactions.
    if (m.isSystem) return AqSystemPill(threadMessagePreview(m), Modifier.fillMaxWidth(), onWallpaper = true)
    val own = m.isMine
    val ink = if (own) Aq.onBubbleOwn else Aq.bubbleInText
    val metaInk = if (own) Aq.bubbleOwnTime else Aq.muted
    Column(
        Modifier.fillMaxWidth().background(if (highlighted) Aq.accentSoft.copy(alpha = 0.5f) else Color.Transparent)
            .padding(start = 8.dp, end = 8.dp, top = if (row.first) 4.dp else 1.dp),
        horizontalAlignment = if (own) Alignment.End else Alignment.Start,
    ) {
        // Tapping retries only failed messages; a long press always goes to onLongPress.
        Column(
            Modifier.widthIn(max = 300.dp).aqBubble(own, row.first)
                .tapLongPress(m, onTap = { if (m.isFailed) actions.onRetry(m) }, onLong = { actions.onLongPress(m) }),
        ) {
            // In a group, the first of a run from someone else names the sender.
            if (m.isGroup && !own && row.first) {
                // Falls back to "Member" when the cleaned name is empty. The name is clickable
                // only when a sender is known and a handler was given.
                AqSenderName(threadCleanName(m.senderName).ifEmpty { "Member" }, Aq.accentText,
                    Modifier.clickable(enabled = m.sender != null && actions.onSenderClick != null) { m.sender?.let { actions.onSenderClick?.invoke(it) } })
            }
            if (m.forwarded && !m.deleted) Text("Forwarded", style = AqType.caption, color = metaInk, fontStyle = FontStyle.Italic)
            // Tapping the quote passes the quoted message's id to onQuote.
            m.replyTo?.let { BubbleQuote(it, own) { actions.onQuote(it.id) } }
            when {
                // Deleted is checked first, so a deleted image, voice note or file shows only this
                // notice. The body, edited marker, forwarded label and reactions are suppressed as
                // well.
                m.deleted -> Text("This message was deleted", style = AqType.bubble, color = metaInk, fontStyle = FontStyle.Italic)
                // A local file path is used when one exists; otherwise the media URL is loaded.
                m.type == "image" -> AsyncImage(
                    model = m.localPath?.let { File(it) } ?: m.media?.url,
                    contentDescription = "Photo",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(220.dp).clip(AqShapes.tile).clickable { actions.onImage(m) },
                )
                m.type == "voice" -> VoiceBody(m, ink, play, actions)
                // Opening does nothing for ids of 0 or below.
                m.type == "file" -> FileBubble(m, own, progress, onOpen = { if (m.id > 0) files.open(m) }, onLong = { actions.onLongPress(m) })
            }
            // Any text is shown after the type-specific body, so it acts as the caption under an
            // image, voice note or file.
            m.body?.takeIf { it.isNotBlank() && !m.deleted }?.let { BubbleText(it, ink, m, actions) }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                if (m.editedAt != null && !m.deleted) Text("edited  ", style = AqType.meta, color = metaInk)
                // Undated messages show an empty time.
                Text(if (m.createdMs > 0) Fmt.clock(m.createdMs) else "", style = AqType.meta, color = metaInk)
                if (own) {
                    Spacer(Modifier.width(4.dp))
                    // "failed" shows the alert icon, "queued" and "sending" show a clock with the
                    // state as its description, and every other state is drawn by AqMessageTick.
                    when (val tick = threadTickState(m)) {
                        "failed" -> Icon(AqIcons3.alert, "Not sent. Tap to retry", Modifier.size(16.dp), tint = Aq.danger)
                        "queued", "sending" -> Icon(AqIcons3.clock, tick, Modifier.size(14.dp), tint = metaInk)
                        else -> AqMessageTick(tick)
                    }
                }
            }
        }
        // Reactions sit outside the bubble but inside the outer column, so they line up on the
        // same side as the bubble.
        if (m.reactions.isNotEmpty() && !m.deleted) {
            Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The count is shown only when it is above 1, e.g. "👍 3" but just "👍" for one.
                m.reactions.forEach { r ->
                    Text(
                        if (r.count > 1) "${r.emoji} ${r.count}" else r.emoji,
                        style = AqType.caption, color = Aq.text,
                        modifier = Modifier.clip(AqShapes.pill).background(if (r.mine) Aq.accentSoft else Aq.surface)
                            .clickable(enabled = actions.onReaction != null) { actions.onReaction?.invoke(m, r.emoji) }
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }
        }
    }
}

/** The quoted message inside a reply; tapping it jumps to the original. */
@Composable
private fun BubbleQuote(r: ReplyRef, own: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.padding(bottom = 4.dp).clip(AqShapes.quote)
            .background(if (own) Aq.onBubbleOwn.copy(alpha = 0.15f) else Aq.bubbleInQuoteBg)
            .clickable(onClickLabel = "Show the quoted message", onClick = onClick).height(IntrinsicSize.Min),
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(if (own) Aq.onBubbleOwn else Aq.bubbleInQuoteBar))
        Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
            Text(threadCleanName(r.senderName).ifEmpty { "Message" }, style = AqType.quoteTitle,
                color = if (own) Aq.onBubbleOwn else Aq.accentText, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(if (r.deleted) "This message was deleted" else r.preview.ifBlank { "Message" }, style = AqType.quoteText,
                color = if (own) Aq.onBubbleOwn.copy(alpha = 0.8f) else Aq.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Body text with tappable links; a message of one to three emoji only is drawn large. */
@Composable
private fun BubbleText(text: String, ink: Color, m: Message, actions: ThreadListActions) {
    val ctx = LocalContext.current
    // Links and the emoji count are worked out again only when the text changes.
    val links = remember(text) { findLinks(text) }
    val emoji = remember(text) { emojiOnlyCount(text) }
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Text that is one to three emoji and nothing else is drawn at 40sp; zero or more than three
    // uses the normal style.
    val style = if (emoji in 1..3) AqType.bubble.copy(fontSize = 40.sp, lineHeight = 46.sp) else AqType.bubble
    Text(
        buildLinkedText(text, links, if (m.isMine) ink else Aq.accentText),
        style = style, color = ink, onTextLayout = { layout = it },
        modifier = if (links.isEmpty()) Modifier else Modifier.pointerInput(links, m) {
            detectTapGestures(
                onTap = { pos -> layout?.let { linkAt(it, pos, links) }?.let { openLink(ctx, it) } },
                onLongPress = { actions.onLongPress(m) },
            )
        },
    )
}

/** A voice note: play or pause, the waveform (tap to seek), the time and the speed while playing. */
@Composable
private fun VoiceBody(m: Message, ink: Color, play: PlayState, actions: ThreadListActions) {
    // This voice note is active only when the player is on this message id.
    val active = play.messageId == m.id
    // Uses the player's duration when this note is active and that duration is known, otherwise
    // the media duration, otherwise 0.
    val duration = if (active && play.durationMs > 0) play.durationMs.toLong() else m.media?.durationMs ?: 0L
    // An inactive note shows its saved position, or 0 if it has none.
    val position = if (active) play.positionMs else play.saved[m.id] ?: 0
    // For example, 15000 ms into 60000 ms gives 0.25. A zero duration gives 0 instead of dividing
    // by it.
    val fraction = if (duration > 0) (position / duration.toFloat()).coerceIn(0f, 1f) else 0f
    // Without stored waveform data, 34 flat bars at 0.3 height are drawn.
    val bars = remember(m.id, m.clientUid) { VoiceWaves.get(m.id, m.clientUid) } ?: FloatArray(34) { 0.3f }
    Row(Modifier.width(240.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(ink.copy(alpha = 0.15f))
                .clickable(onClickLabel = if (active && play.playing) "Pause" else "Play") { actions.onPlay(m) }
                .semantics { contentDescription = if (active && play.playing) "Pause voice message" else "Play voice message" },
            contentAlignment = Alignment.Center,
        ) {
            if (active && play.loading) CircularProgressIndicator(Modifier.size(18.dp), color = ink, strokeWidth = 2.dp)
            else Icon(if (active && play.playing) AqIcons3.pause else AqIcons3.play, null, Modifier.size(20.dp), tint = ink)
        }
        Spacer(Modifier.width(8.dp))
        Canvas(Modifier.weight(1f).height(30.dp).pointerInput(m.id) {
            // Seeks to the tapped fraction of the waveform's width, from 0 at the left edge to 1
            // at the right.
            detectTapGestures { o -> actions.onSeek(m, o.x / size.width) }
        }) {
            // Each bar gets an equal slot and is drawn 60% of the slot wide with 20% margins. Its
            // height is clamped to at least 10% of the canvas, and it is centred vertically.
            val slot = size.width / bars.size
            bars.forEachIndexed { i, v ->
                val h = size.height * v.coerceIn(0.1f, 1f)
                drawRoundRect(
                    if ((i + 0.5f) / bars.size <= fraction) ink else ink.copy(alpha = 0.35f),
                    topLeft = Offset(i * slot + slot * 0.2f, (size.height - h) / 2f),
                    size = Size(slot * 0.6f, h), cornerRadius = CornerRadius(slot * 0.3f),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            // Shows the position once playback has moved past 0, and the total duration before
            // that.
            Text(Fmt.duration(if (position > 0) position.toLong() else duration), style = AqType.meta, color = ink)
            if (active) {
                // Whole speeds drop the decimal, so 2.0 shows "2x" while 1.5 shows "1.5x".
                val speed = if (play.speed % 1f == 0f) "${play.speed.toInt()}x" else "${play.speed}x"
                Text(speed, style = AqType.meta, color = ink, modifier = Modifier.clickable(onClickLabel = "Change speed") { actions.onSpeed() })
            }
        }
    }
}
