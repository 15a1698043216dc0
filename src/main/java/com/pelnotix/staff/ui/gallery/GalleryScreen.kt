/*
 * Renders a chat's shared media, links and documents as three switchable tabs, with every branch
 * driven by the state of a GalleryViewModel. GalleryScreen binds the view model to the chat and
 * collects its state. It then shows either the gone gate or GalleryBody, which picks a skeleton,
 * error, empty state or tab list for the selected tab. Each list asks for the next page through a
 * trailing "more" item whose effect calls loadMore whenever the item count changes. The Media grid
 * reports a tile index upward, and GalleryScreen keeps it as viewer state, so grid and viewer
 * index the same Media item list.
 */
package com.pelnotix.staff.ui.gallery

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.groupchat.GroupInfoGoneState
import com.pelnotix.staff.ui.groupchat.groupInfoDate
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqSegment
import com.pelnotix.staff.ui.theme.AqSegmentedControl
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqSkeletonList
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.Fmt

/**
 * The chat gallery: three tabs — **Media** (photo grid grouped by month),
 * **Links** and **Docs** (paged lists) — each with a skeleton load, an error
 * state, an empty state and a paged "Load more" tail, under pull-to-refresh.
 *
 * Photo tiles open in [GalleryPhotoViewer]; every item can jump to its
 * message via the chat-kind-correct route. A gone chat shows a terminal
 * `GroupInfoGoneState`.
 */
@Composable
fun GalleryScreen(kind: String, chatId: Long, nav: ChatNav) {
    // The key includes kind and chatId, so each chat gets its own view model instance within the
    // same owner instead of sharing one state across chats.
    val vm: GalleryViewModel = viewModel(key = "gallery-$kind-$chatId")
    // Bind the view model to this chat once the screen is composed.
    LaunchedEffect(kind, chatId) { vm.bind(kind, chatId) }
    // Refresh stale tabs whenever the screen resumes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshIfStale() }
    // Collection pauses while the lifecycle is below STARTED, so changes made in the background
    // reach the UI once the screen is visible again.
    val state by vm.state.collectAsStateWithLifecycle()
    // Full-screen photo viewer: the opened Media-tile index (-1 = closed).
    // rememberSaveable so a rotation doesn't drop an open viewer.
    var viewerIndex by rememberSaveable { mutableStateOf(-1) }
    // Chat-kind-correct jump to the original message, routed on the bound
    // state's kind.
    val openMessage: (Long) -> Unit = { messageId ->
        if (state.kind == "direct") nav.openDirect(chatId, messageId)
        else nav.openGroup(chatId, messageId)
    }

    Column(Modifier.fillMaxSize().background(Aq.sand)) {
        AqTopBar(title = "Media, links and docs", onBack = nav.back)
        // Copied into a local so the null check below smart-casts it for the gate call.
        val gone = state.gone
        if (gone != null) {
            // A gone chat is terminal: a full-page gate instead of the tabs.
            GroupInfoGoneState(gone, "", nav.back)
        } else {
            // The body only reports the tapped Media index; the viewer state lives here so the
            // viewer can draw outside the body column.
            GalleryBody(state, vm, nav, openMessage) { index -> viewerIndex = index }
        }
    }

    // The full-screen photo viewer, rendered outside the body column. Only
    // an index inside the current Media items opens it.
    val mediaItems = state.tabState("media").items
    // Read once so the range check, the item lookup and the previous/next lambdas all work from
    // the same index in this composition.
    val openIndex = viewerIndex
    // The range test rejects both the closed value -1 and any index past the end. For example,
    // with 5 Media items, index 5 draws nothing.
    if (openIndex in mediaItems.indices) {
        val item = mediaItems[openIndex]
        val url = item.media?.url
        // A Media item without a non-blank URL leaves viewerIndex set but draws no viewer.
        if (!url.isNullOrBlank()) {
            // Sender and date are joined by " · ", and blank parts are dropped, so an item with no
            // sender shows only the date text.
            val caption = listOf(item.senderName.orEmpty(), groupInfoDate(item.createdAt))
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // Previous and next move by rewriting viewerIndex and are null at the ends. With 4
            // items, index 0 gets no previous and index 3 gets no next.
            GalleryPhotoViewer(
                url = url,
                title = item.preview.ifBlank { "Photo" },
                caption = caption,
                onDismiss = { viewerIndex = -1 },
                // Close the viewer before jumping to the message.
                onJumpToMessage = {
                    viewerIndex = -1
                    openMessage(item.messageId)
                },
                onPrevious = if (openIndex > 0) ({ viewerIndex = openIndex - 1 }) else null,
                onNext = if (openIndex < mediaItems.size - 1) ({ viewerIndex = openIndex + 1 }) else null,
            )
        }
    }
    // Close the viewer when the Media list shrank below the opened index
    // rather than pointing at the wrong asset.
    androidx.compose.runtime.LaunchedEffect(openIndex, mediaItems.size) {
        // Rerun whenever the index or the list size changes. For example, with the viewer open at
        // index 7, a refresh that returns 5 items gives 7 >= 5, so the viewer closes.
        if (openIndex >= mediaItems.size && openIndex >= 0) viewerIndex = -1
    }
}

/**
 * PullToRefreshBox is an experimental Material3 API, so the opt-in is required here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GalleryBody(
    state: GalleryState,
    vm: GalleryViewModel,
    nav: ChatNav,
    onJump: (Long) -> Unit,
    onOpenPhoto: (Int) -> Unit,
) {
    // The ids must match the tab keys used by state.tabState and the when-branches below; the
    // labels and icons are display only.
    val segments = listOf(
        AqSegment("media", "Media", AqIcons3.image),
        AqSegment("links", "Links", AqIcons3.link),
        AqSegment("docs", "Docs", AqIcons3.fileText),
    )
    // The segment id goes straight to vm.select, so the selected tab exists only in the view model
    // state and survives as long as it does.
    AqSegmentedControl(
        segments = segments,
        selected = state.tab,
        onSelect = vm::select,
        modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp),
    )

    // Captured once so the refresh and load-more lambdas target the tab that was on screen when
    // they were built.
    val tab = state.tab
    val tabState = state.tabState(tab)
    // The skeleton shows only while an empty tab has not finished its first
    // load; errors and empty results get their own scrollable states so
    // pull-to-refresh stays live on them.
    PullToRefreshBox(
        isRefreshing = tabState.refreshing,
        onRefresh = { vm.refresh(tab) },
        modifier = Modifier.fillMaxSize(),
    ) {
        val error = tabState.error
        // Trace: no items, not loaded and no error shows the skeleton. No items, loaded and not
        // loading shows the empty state. No items with an error shows the error even while
        // loading. Any items show the list whatever the loading flags say.
        val firstLoadInFlight =
            tabState.items.isEmpty() && (tabState.loading || !tabState.loaded) && tabState.error == null
        // Branch order matters: the skeleton test already excludes errors, the error branch runs
        // before empty, and any tab id other than links or docs falls through to the Media grid.
        when {
            firstLoadInFlight -> GallerySkeleton(tab)
            // Wrapping the single item in a LazyColumn gives a scrollable child, so the pull
            // gesture still reaches PullToRefreshBox.
            tabState.items.isEmpty() && error != null -> LazyColumn(Modifier.fillMaxSize()) {
                item { GalleryBodyErrorItem(error, vm, tab)(this) }
            }
            tabState.items.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                item { GalleryEmpty(tab) }
            }
            // Links and Docs open their URLs through nav.openUrl and jump to messages through
            // onJump, while Media instead reports a tile index for the viewer.
            tab == "links" -> GalleryLinkList(tabState.items, tabState.hasMore, { vm.loadMore(tab) }, { url -> nav.openUrl(url) }, onJump)
            tab == "docs" -> GalleryDocList(tabState.items, tabState.hasMore, { vm.loadMore(tab) }, { url -> nav.openUrl(url) }, onJump)
            else -> GalleryMediaGrid(tabState.items, tabState.hasMore, { vm.loadMore(tab) }, onOpenPhoto)
        }
    }
}

/** "May 2026"-style month bucket for a `createdAt`; undated rows collapse
 *  under one "Earlier" header instead of vanishing from the column. */
private fun galleryMonth(createdAt: String?): String {
    // Any non-positive result from Fmt.parseIso counts as undated, so it lands in the "Earlier"
    // bucket.
    val millis = Fmt.parseIso(createdAt)
    if (millis <= 0L) return "Earlier"
    return try {
        // Uses the system time zone and default locale, so headers follow device settings; a
        // formatting exception also falls back to "Earlier" rather than failing the whole grid.
        java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneId.systemDefault())
            .format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy", java.util.Locale.getDefault()))
    } catch (_: Exception) {
        "Earlier"
    }
}

/** Groups the items into month header rows, each followed by rows of up to
 *  three tile indices into the items list. */
private fun galleryGridRows(items: List<GalleryItem>): List<GalleryGridRow> {
    // One pass in list order, so a month that recurs after a different one gets a second header.
    // For example, items May, May, May, May, April give h0 "May", r0 [0,1,2], r3 [3], h4 "April",
    // r4 [4].
    val rows = ArrayList<GalleryGridRow>()
    var pending = ArrayList<Int>()
    var currentMonth: String? = null
    // Hands the pending list to the row and starts a new list instead of clearing it, because the
    // emitted row keeps that reference.
    fun flush() {
        if (pending.isNotEmpty()) {
            rows += GalleryGridRow("r${pending[0]}", null, pending)
            pending = ArrayList()
        }
    }
    for (i in items.indices) {
        val month = galleryMonth(items[i].createdAt)
        if (month != currentMonth) {
            flush()
            // The header key uses the first item index of the month and row keys use their first
            // tile index. Each index starts at most one of each, and the "h" and "r" prefixes keep
            // the two apart.
            rows += GalleryGridRow("h$i", month, emptyList())
            currentMonth = month
        }
        pending += i
        if (pending.size == 3) flush()
    }
    flush()
    return rows
}

// region Media grid

@Composable
private fun GalleryMediaGrid(
    items: List<GalleryItem>,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onOpenPhoto: (Int) -> Unit,
) {
    // Bucket the items once per list change, not per row or frame.
    val rows = remember(items) { galleryGridRows(items) }
    // Read during composition because the click handler below needs the view to fire the haptic.
    val view = androidx.compose.ui.platform.LocalView.current
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 40.dp)) {
        // Rows are rebuilt deterministically from the list prefix, so appending a page keeps
        // earlier row keys. A partial last row grows in place under the same key.
        items(items = rows, key = { it.key }) { row ->
            if (row.header != null) {
                Text(
                    row.header,
                    style = AqType.caption,
                    color = Aq.muted,
                    modifier = Modifier
                        .padding(start = 4.dp, top = 14.dp, bottom = 10.dp),
                )
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each tile carries its index in the full items list, which is exactly the
                    // index GalleryScreen uses into the Media tab's items.
                    row.cells.forEach { index ->
                        val item = items[index]
                        // One photo tile: the thumbnail cropped into its
                        // square cell over a brand gradient wash.
                        Box(
                            Modifier.weight(1f).aspectRatio(1f)
                                .clip(AqShapes.tag)
                                .background(Brush.verticalGradient(listOf(Aq.skeletonBase, Aq.skeletonShine), startY = 0f, endY = 400f))
                                .semantics {
                                    // The label sits on the tile, and the image below passes a
                                    // null description so screen readers announce each photo once.
                                    contentDescription = "Photo: ${item.preview.ifBlank { "photo" }}"
                                }
                                .clickable {
                                    // The haptic fires before the index is reported, so the tap is
                                    // felt even if the viewer then draws nothing for a URL-less
                                    // item.
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    onOpenPhoto(index)
                                },
                        ) {
                            // The model is null when the item has no media, leaving only the
                            // gradient wash visible in that cell.
                            AsyncImage(
                                model = item.media?.url,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }
        }
        // The tail exists only while hasMore is true. Its effect is keyed on items.size, so it
        // fires on entering composition and again only after a page has grown the list, not on
        // every recomposition.
        if (hasMore) item(key = "more") {
            // Fetch the next page when the tail scrolls into view.
            LaunchedEffect(items.size) { onLoadMore() }
            Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = Aq.textMuted,
                )
            }
        }
    }
}

// endregion

// region Links list

@Composable
private fun GalleryLinkList(
    items: List<GalleryItem>,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onJump: (Long) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp)) {
        items(items.size, key = { galleryItemKey(items[it]) }) { i ->
            GalleryLinkItemContent(items, onOpenUrl) { onJump(it.messageId) }.invoke(this, i)
        }
        // Same paged tail as the Media grid: loadMore runs when the tail appears and again each
        // time the item count changes while more pages remain.
        if (hasMore) item(key = "more") {
            // Fetch the next page when the tail scrolls into view.
            LaunchedEffect(items.size) { onLoadMore() }
            Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = Aq.textMuted,
                )
            }
        }
    }
}

/** Host of a URL with the scheme and a leading "www." stripped. */
internal fun galleryHostOf(url: String): String =
    url.substringAfter("://", url).substringBefore('/').substringBefore('?').removePrefix("www.")

/**
 * Sender and date are joined with " · " and blank parts dropped, the same format as the viewer
 * caption. With no sender and a blank date, the result is empty.
 */
internal fun galleryMeta(item: GalleryItem): String =
    listOf(item.senderName.orEmpty(), groupInfoDate(item.createdAt))
        .filter { it.isNotBlank() }
        .joinToString(" · ")

// endregion

// region Docs list

@Composable
private fun GalleryDocList(
    items: List<GalleryItem>,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onJump: (Long) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp)) {
        items(items.size, key = { galleryItemKey(items[it]) }) { i ->
            GalleryDocListItem(items, onOpenUrl, onJump)(this, i)
        }
        // Same paged tail as the other tabs, keyed on items.size so it does not refire while the
        // count is unchanged.
        if (hasMore) item(key = "more") {
            // Fetch the next page when the tail scrolls into view.
            LaunchedEffect(items.size) { onLoadMore() }
            Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = Aq.textMuted,
                )
            }
        }
    }
}

/**
 * Maps an extension to a tone code from 1 to 5, which GalleryTypeTile turns into a colour pair.
 * Matching is exact and case-sensitive, so "PDF" or ".pdf" falls to 0, the accent wash.
 */
internal fun galleryExtTone(ext: String): Int = when (ext) {
    "pdf" -> 1
    "doc", "docx", "txt" -> 2
    "xls", "xlsx", "csv" -> 3
    "zip" -> 4
    "ppt", "pptx" -> 5
    else -> 0
}

// endregion

// region Rich states

/**
 * 44dp extension tile with a tone-matched wash (PDF red, DOC blue, XLS/CSV
 * green, ZIP amber, PPT violet; anything else the accent wash). A null label
 * shows a link icon instead of text.
 */
@Composable
internal fun GalleryTypeTile(label: String?, tone: Int) {
    // Tone codes come from galleryExtTone; any value outside 1 to 5 uses the accent pair.
    val (bg, fg) = when (tone) {
        1 -> Aq.dangerTint to Aq.dangerText
        2 -> Aq.infoTint to Aq.infoText
        3 -> Aq.successTint to Aq.successText
        4 -> Aq.warningTint to Aq.warningText
        5 -> Aq.secondaryTint to Aq.secondaryText
        else -> Aq.accentSoft to Aq.accentText
    }
    // The tile shares the 44dp height that the list skeleton gives its rows.
    Box(Modifier.size(44.dp).clip(AqShapes.tile).background(bg), contentAlignment = Alignment.Center) {
        if (label != null) {
            // A single line keeps a long label from wrapping inside the fixed 44dp tile.
            Text(label, style = AqType.tag, color = fg, textAlign = TextAlign.Center, maxLines = 1)
        } else {
            Icon(AqIcons3.link, contentDescription = null, modifier = Modifier.size(22.dp), tint = fg)
        }
    }
}

/** First-load skeleton mirroring the tab's real silhouette: a 4×3 shimmer
 *  grid for Media, `AqSkeletonList` rows for Links/Docs. */
@Composable
private fun GallerySkeleton(tab: String) {
    // Any tab id other than "media" gets the list skeleton, mirroring how GalleryBody routes
    // unknown tabs differently.
    if (tab == "media") {
        Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            // The header placeholder uses the same paddings as the real month header text, so the
            // swap to content does not shift the layout.
            AqShimmerBlock(Modifier.padding(start = 4.dp, top = 14.dp, bottom = 10.dp).width(120.dp).height(12.dp))
            repeat(4) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Same weight, square ratio, shape and 4dp spacing as the real tiles, so the
                    // skeleton occupies the grid's exact footprint.
                    repeat(3) { AqShimmerBlock(Modifier.weight(1f).aspectRatio(1f), AqShapes.tag) }
                }
            }
        }
    } else {
        // Six 44dp rows stand in for link and document rows until the first page arrives.
        AqSkeletonList(rows = 6, rowHeight = 44.dp)
    }
}

/** Tab-personalized empty copy; pull-to-refresh stays live on it. */
@Composable
internal fun GalleryEmpty(tab: String) = when (tab) {
    "links" -> AqEmptyState(
        illustration = AqIllustration.EmptySearch,
        title = "No links yet",
        body = "Web links shared in this chat show up here.",
        modifier = Modifier.padding(top = 32.dp),
    )
    "docs" -> AqEmptyState(
        illustration = AqIllustration.EmptyChats,
        title = "No documents yet",
        body = "PDFs, sheets and other files shared in this chat show up here.",
        modifier = Modifier.padding(top = 32.dp),
    )
    else -> AqEmptyState(
        illustration = AqIllustration.EmptyChats,
        title = "No photos yet",
        body = "Photos shared in this chat show up here.",
        modifier = Modifier.padding(top = 32.dp),
    )
}

// endregion
