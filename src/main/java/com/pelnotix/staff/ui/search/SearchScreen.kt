package com.pelnotix.staff.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.app
import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.data.ChatRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.SearchHit
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.groupchat.GroupMemberAvatar
import com.pelnotix.staff.ui.groupchat.groupInfoCleanName
import com.pelnotix.staff.ui.groupchat.groupInfoHighlight
import com.pelnotix.staff.ui.groupchat.groupInfoHitStyle
import com.pelnotix.staff.ui.groupchat.groupInfoMessageText
import com.pelnotix.staff.ui.groupchat.groupInfoSnippet
import com.pelnotix.staff.ui.groupchat.groupInfoWhen
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqChipItem
import com.pelnotix.staff.ui.theme.AqFilterChips
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqLoadMore
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.ui.theme.aqHeroBackground
import kotlinx.coroutines.delay

// SearchScreen — chat search: a hero top bar (back button, search field, and an
// `AqFilterChips` row of All / Chats / Groups) over a result list. Chat-name matches are
// shown as avatar tiles; message hits are grouped under a [SearchChatHeader] per chat,
// in the order they arrived. A "more" item appears while there is a next page.

/** Bucket `hits` by chat, keeping first-seen chat order and the order within each chat. */
private fun groupHits(hits: List<SearchHit>): List<SearchGroup> {
    val order = LinkedHashMap<String, ArrayList<SearchHit>>()
    val refs = HashMap<String, ChatRef>()
    for (h in hits) {
        // The key joins kind and id, so a group and a direct chat that share a numeric id stay in
        // separate buckets. The header item key below uses the same pair, giving one header per
        // bucket.
        val key = "${h.chat.kind}:${h.chat.id}"
        order.getOrPut(key) { ArrayList() }.add(h)
        // The first ChatRef seen for a key labels the bucket; refs from later hits of the same
        // chat are ignored.
        refs.getOrPut(key) { h.chat }
    }
    // Both maps are filled in the same loop, so every key in order has a ref and mapNotNull drops
    // nothing.
    return order.mapNotNull { (key, items) -> refs[key]?.let { SearchGroup(it, items) } }
}

/** Full-screen chat search. */
@Composable
fun SearchScreen(nav: ChatNav) {
    val vm: SearchViewModel = viewModel()
    val stState = vm.state.collectAsStateWithLifecycle()
    val st by stState

    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val ctx = LocalContext.current
    // 0L when the store has no user. It is only used for the "You" check on hit rows.
    val myId = ctx.app.store.user?.id ?: 0L

    // Focus the search field shortly after the screen appears.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. The short wait gives the search field time
        // to attach its focus target.
        delay(150)
        try {
            focus.requestFocus()
        } catch (_: IllegalStateException) {
            // the focus target isn't attached yet — skip
        }
    }

    val typed = st.query.trim()
    val chats = st.visibleChats
    val hits = st.visibleHits
    // Regrouped only when the visible hits list changes, not on every recomposition such as
    // keystrokes.
    val groups = remember(hits) { groupHits(hits) }

    // Selecting a result remembers the committed query, closes the keyboard and opens the
    // chat — at the matched message for message hits, with no anchor for chat matches.
    val openHit: (SearchHit) -> Unit = { hit ->
        vm.rememberQuery(st.searched)
        focusManager.clearFocus()
        val m = hit.message
        if (hit.chat.isGroup) nav.openGroup(hit.chat.id, m.id) else nav.openDirect(hit.chat.id, m.id)
    }
    val openChat: (ChatItem) -> Unit = { item ->
        vm.rememberQuery(st.searched)
        focusManager.clearFocus()
        when (item) {
            is ChatItem.GroupChat -> nav.openGroup(item.id, 0L)
            is ChatItem.DirectChat -> nav.openDirect(item.id, 0L)
        }
    }

    // Hero block on top, the result feed on the sand canvas below.
    Column(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(
            Modifier
                .fillMaxWidth()
                .aqHeroBackground()
                .windowInsetsPadding(WindowInsets.statusBars),
        ) {
            // Top bar: back · search field.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 2.dp, end = 14.dp, top = 6.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AqIconButton(
                    icon = AqIcons3.Back,
                    contentDescription = "Back",
                    onClick = { nav.back() },
                    tint = if (Aq.heroHeaders) Aq.onHero else Aq.accentText,
                )
                AqSearchField(
                    st.query,
                    { vm.setQuery(it) },
                    Modifier.weight(1f),
                    "Search messages, chats, groups",
                    true,
                    focusRequester = focus,
                    onSubmit = {
                        vm.submit()
                        focusManager.clearFocus()
                    },
                )
            }
            AqFilterChips(
                items = listOf(
                    AqChipItem("all", "All"),
                    AqChipItem("chats", "Chats", icon = AqIcons3.Chat),
                    AqChipItem("groups", "Groups", icon = AqIcons3.Users),
                ),
                selected = st.filter,
                onSelect = { vm.setFilter(it) },
                modifier = Modifier.padding(bottom = 10.dp),
            )
        }

        // Copied into a local so the null check below smart-casts it for the item passed to
        // SearchRetryError. A property read through st would not smart-cast.
        val error = st.error
        // The result feed with a 16dp side gutter.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 48.dp),
        ) {
            // The early returns are checked in order: short query, first load, error, no match.
            // Each one ends the builder, so the sections below are never emitted with it. A query
            // of " a " trims to one character and shows the hint.
            if (typed.length < SEARCH_MIN) {
                // Query shorter than 2 characters: recent searches (if any) and a hint.
                if (st.recent.isNotEmpty()) {
                    item(key = "recent") {
                        SearchRecentCard(
                            recent = st.recent,
                            onUse = { vm.useRecent(it) },
                            onRemove = { vm.removeRecent(it) },
                            onClear = { vm.clearRecent() },
                        )
                    }
                }
                item(key = "hint") { SearchEmptyPrompt(stState)(this) }
                return@LazyColumn
            }

            // The loading and error checks look at the unfiltered st.hits and st.chats, while the
            // empty check below uses the filtered lists. So a chip that hides every result shows
            // the empty state, not a spinner. An error replaces the feed only while no message
            // hits exist, even if chat matches are present.
            if (st.loading && st.hits.isEmpty() && st.chats.isEmpty()) {
                item(key = "loading", content = ComposableSingletonsSearchScreen.searchLoadingRows)
                return@LazyColumn
            }
            if (error != null && st.hits.isEmpty()) {
                item(key = "error") { SearchRetryError(error, vm)(this) }
                return@LazyColumn
            }
            // Requires a committed search. While only typed text exists (searched empty), no empty
            // state is shown and the feed falls through to the result sections.
            if (st.searched.isNotEmpty() && chats.isEmpty() && hits.isEmpty() && !st.loading) {
                // The search ran and matched nothing.
                item(key = "empty") { SearchNoMatches(stState)(this) }
                return@LazyColumn
            }

            // Chat-name matches: tap to open the chat.
            if (chats.isNotEmpty()) {
                item(key = "chats-h", content = ComposableSingletonsSearchScreen.searchChatsHeader)
                item(key = "chats") {
                    // A horizontal row inside the vertical list. A same-direction nested lazy list
                    // would get unbounded height here.
                    LazyRow {
                        items(chats) { c ->
                            SearchChatTile(item = c, query = st.searched, onClick = { openChat(c) })
                        }
                    }
                }
            }

            if (hits.isNotEmpty()) {
                // Counts only the visible hits. A next cursor adds a suffix; 20 hits with a cursor
                // read "20 messages or more".
                item(key = "hits-h") { SearchHitCountItem(hits, stState)(this) }
            }
            // Message hits, one header item per chat followed by that chat's hits.
            for (group in groups) {
                // Item keys must be unique across the whole LazyColumn. The "g:" prefix and
                // kind:id pair keep headers apart from each other and from the fixed section keys.
                item(key = "g:${group.chat.kind}:${group.chat.id}") {
                    SearchChatHeader(ref = group.chat, count = group.hits.size, modifier = Modifier)
                }
                items(
                    group.hits,
                    key = { searchHitKey(it) },
                ) { h ->
                    SearchHitRow(
                        hit = h,
                        query = st.searched,
                        myId = myId,
                        onClick = { openHit(h) },
                        modifier = Modifier,
                    )
                }
            }
            // The "more" item exists only while the server returned a next cursor. Tapping it
            // appends the next page.
            if (st.nextCursor != null) {
                item(key = "more") { AqLoadMore(st.loadingMore, hasMore = true, error = null, onMore = { vm.loadMore() }) }
            }
        }
    }
}

/**
 * Recent searches card: tap a row to run that query again, tap close to remove one entry,
 * and "Clear" in the header empties the list.
 */
@Composable
internal fun SearchRecentCard(
    recent: List<String>,
    onUse: (String) -> Unit,
    onRemove: (String) -> Unit,
    onClear: () -> Unit,
) {
    AqCard(horizontalPadding = 0.dp, verticalPadding = 0.dp) {
        AqSectionHeader(
            title = "Recent searches",
            action = "Clear",
            onAction = onClear,
        )
        for (q in recent) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp) // minimum tap target
                    .clickable(onClickLabel = "Search for $q", role = Role.Button) { onUse(q) }
                    .padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative icon with no description; the row's click label already says what a
                // tap does.
                Icon(AqIcons3.History, null, Modifier.size(18.dp), Aq.textMuted)
                Spacer(Modifier.width(12.dp))
                Text(
                    q,
                    modifier = Modifier.weight(1f),
                    style = AqType.rowTitle,
                    color = Aq.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                AqIconButton(
                    icon = AqIcons3.Close,
                    contentDescription = "Remove $q from recent searches",
                    onClick = { onRemove(q) },
                    tint = Aq.textMuted,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * A chat-name match as an avatar tile: avatar over a name of up to two lines with the query
 * highlighted; the whole cell is the labelled tap target.
 */
@Composable
internal fun SearchChatTile(
    item: ChatItem,
    query: String,
    onClick: () -> Unit,
) {
    val hitStyle = groupInfoHitStyle()
    // Clipping before clickable keeps the ripple inside the card shape. Padding after it keeps the
    // padded area tappable.
    Column(
        modifier = Modifier
            .width(84.dp)
            .clip(AqShapes.card)
            .clickable(onClickLabel = "Open ${item.title}", role = Role.Button) { onClick() }
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (item) {
            is ChatItem.GroupChat -> AqGroupAvatar(
                url = item.avatarUrl,
                name = item.title,
                size = 56.dp,
                privacy = item.group.privacy.preset,
            )
            is ChatItem.DirectChat -> AqAvatar(
                url = item.avatarUrl,
                name = item.title,
                seed = item.conversation.customer.id,
                size = 56.dp,
                online = item.conversation.customer.online,
                isGuest = item.conversation.customer.isGuest && item.avatarUrl == null,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            groupInfoHighlight(groupInfoCleanName(item.title), query, hitStyle),
            style = AqType.caption,
            color = Aq.text,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A bucket header: the chat's avatar and name, followed by a muted count of that chat's
 * results. Not clickable; the hit rows below carry the taps.
 */
@Composable
internal fun SearchChatHeader(ref: ChatRef, count: Int, modifier: Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 4.dp, end = 4.dp, top = 14.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (ref.isGroup) AqGroupAvatar(url = ref.avatarUrl, name = ref.title, size = 26.dp)
        else AqAvatar(url = ref.avatarUrl, name = ref.title, seed = ref.id, size = 26.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            groupInfoCleanName(ref.title).ifBlank { if (ref.isGroup) "Group" else "Chat" },
            modifier = Modifier.weight(1f),
            style = AqType.calloutStrong,
            color = Aq.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A bucket always holds at least one hit, so this reads "1 result" or a larger plural.
        Text(
            if (count == 1) "1 result" else "$count results",
            style = AqType.caption,
            color = Aq.textMuted,
        )
    }
}

/** “1 message” / “N messages”, with “ or more” appended when [more] is set. */
internal fun searchHitCount(n: Int, more: Boolean): String {
    val base = if (n == 1) "1 message" else "$n messages"
    return if (more) "$base or more" else base
}

/**
 * Who sent a matched message: your own messages read “You”, everyone else by cleaned name,
 * falling back to “Member” in groups and “Customer” / “Team” in direct chats.
 */
private fun searchSender(m: Message, myId: Long): String {
    if (m.isGroup) {
        // Only an explicit true counts as mine; a null flag falls through to the sender name.
        if (m.mineFlag == true) return "You"
        return groupInfoCleanName(m.sender?.name).ifBlank { "Member" }
    }
    // A direct-chat message reads "You" only when sent as staff with the current user's id. A
    // customer message with the same numeric id never does.
    if (m.senderType == "staff" && m.senderId != null && m.senderId == myId) {
        return "You"
    }
    val name = groupInfoCleanName(m.senderName)
    if (name.isNotBlank()) return name
    // Any sender type other than "customer", including null, falls back to "Team".
    return if (m.senderType == "customer") "Customer" else "Team"
}

/**
 * One matched message as a card row: sender avatar, sender name and time over the snippet
 * with the query highlighted. Tapping it shows the message in its chat.
 */
@Composable
internal fun SearchHitRow(
    hit: SearchHit,
    query: String,
    myId: Long,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val m = hit.message
    val sender = m.sender
    val hitStyle = groupInfoHitStyle()
    val who = searchSender(m, myId)
    // The snippet is cut from the message text around the query, and the highlight is applied to
    // that cut, not to the full text.
    val snippet = groupInfoSnippet(groupInfoMessageText(m), query)
    // The bottom padding sits outside the card and the click, so the gap between cards is neither
    // drawn nor tappable. The inner padding comes after clickable, so the whole card face takes
    // the tap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .aqCard(AqShapes.card)
            .clickable(
                onClickLabel = "Show in chat",
                role = Role.Button,
                onClick = onClick,
            )
            .heightIn(min = 60.dp)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Without a sender there is no avatar or spacer, and the text column starts at the card's
        // left edge.
        if (sender != null) {
            GroupMemberAvatar(sender, 32.dp, showOnline = false)
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    who,
                    modifier = Modifier.weight(1f),
                    style = AqType.subhead,
                    color = if (sender?.anonymous == true) Aq.textMuted else Aq.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    groupInfoWhen(m.createdAt),
                    style = AqType.meta,
                    color = Aq.textMuted,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(3.dp))
            Text(
                groupInfoHighlight(snippet, query, hitStyle),
                style = AqType.callout,
                color = Aq.muted,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
