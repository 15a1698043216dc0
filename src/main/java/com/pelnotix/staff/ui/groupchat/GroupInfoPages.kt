/*
 * Renders two full-screen pages that read a GroupInfoState: a member list with search,
 * pull-to-refresh, an add row and paging, and a message search within the group. Both pages stack
 * a top bar, a search field and a LazyColumn. In each list a `when` over the state's flags picks
 * one placeholder (skeleton, hint, error or empty) or the real rows, so only one of them is ever
 * shown. The pages never change state themselves. Typing, refreshing, paging, opening and removing
 * all go out through the callbacks passed in, and small private item functions wrap the shared
 * widgets for each list slot.
 */
package com.pelnotix.staff.ui.groupchat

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard
import kotlinx.coroutines.delay

/**
 * Shows a group's members. The subtitle is built from the detailed counts when they exist. For
 * example, total 5, admins 1 and customers 0 give "5 members · 1 admin", because zero admin or
 * customer counts are left out and counts of 1 use the singular.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupMembersPage(
    st: GroupInfoState,
    group: GroupInfo,
    viewer: GroupViewer,
    onBack: () -> Unit,
    onQuery: (String) -> Unit,
    onRefresh: () -> Unit,
    onMore: () -> Unit,
    onMember: (MemberRef) -> Unit,
    onRemove: (MemberRef) -> Unit,
    onAdd: () -> Unit
) {
    val counts = st.counts
    val subtitle = if (counts != null) {
        buildList(3) {
            add(if (counts.total == 1) "1 member" else "${counts.total} members")
            if (counts.admins > 0) add(if (counts.admins == 1) "1 admin" else "${counts.admins} admins")
            if (counts.customers > 0) add(if (counts.customers == 1) "1 customer" else "${counts.customers} customers")
        }.joinToString(separator = " · ")
    } else {
        // Before the counts arrive, the subtitle falls back to the member count stored on the
        // group itself.
        if (group.membersCount == 1) "1 member" else "${group.membersCount} members"
    }
    // The trimmed query decides whether the add row shows and which empty message appears. The
    // field itself keeps the raw text, so spaces stay visible while the user types.
    val queryText = st.memberQuery.trim()
    Column(Modifier.fillMaxSize().background(Aq.sand)) {
        AqTopBar(title = "Members", subtitle = subtitle, onBack = onBack)
        AqSearchField(
            value = st.memberQuery,
            onValueChange = onQuery,
            placeholder = "Search members",
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp)
        )
        PullToRefreshBox(
            isRefreshing = st.membersRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize()
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 48.dp)
            ) {
                // The add row needs the viewer's add permission and appears only when no search is
                // active, so it never sits above filtered results.
                if (viewer.can.addMembers && queryText.isEmpty()) {
                    item("add") {
                        AddMemberItem(onAdd)
                    }
                }
                val error = st.membersError
                // The branch order sets the priority for an empty list: loading beats an error,
                // and an error beats "loaded but empty". A list that has members always shows its
                // rows, even while loading or after an error.
                when {
                    st.members.isEmpty() && st.membersLoading ->
                        item("skeleton") {
                            MembersSkeletonItem()
                        }
                    st.members.isEmpty() && error != null ->
                        item("error") {
                            MembersErrorItem(error, onRefresh)
                        }
                    st.members.isEmpty() && st.membersLoaded ->
                        item("empty") {
                            MembersEmptyItem(queryText)
                        }
                    else -> {
                        // Rows are keyed by the member's key so they keep their identity across
                        // refreshes. LazyColumn throws when two items share a key, so these keys
                        // must be unique.
                        items(st.members, key = { it.key }) { member ->
                            MemberItem(member, viewer, onMember, onRemove, st)
                        }
                        // The load-more slot is added only after the real rows, and only while the
                        // state reports that more pages exist.
                        if (st.membersMore) {
                            item("more") {
                                LoadMoreItem(st, onMore)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun GroupInfoSearchPage(
    st: GroupInfoState,
    onBack: () -> Unit,
    onQuery: (String) -> Unit,
    onRetry: () -> Unit,
    onOpen: (Message) -> Unit
) {
    // The requester is remembered so the same instance stays attached to the field across
    // recompositions.
    val focusRequester = remember {
        FocusRequester()
    }
    // Runs once when the page enters composition. The short delay gives the search field time to
    // attach before focus is requested.
    LaunchedEffect(Unit) {
        delay(120L)
        try {
            focusRequester.requestFocus()
        } catch (e: IllegalStateException) {
            // The field may not be attached yet; focusing is best effort.
        }
    }
    val queryText = st.searchQuery.trim()
    Column(Modifier.fillMaxSize().background(Aq.sand)) {
        AqTopBar(title = "Search in group", onBack = onBack, subtitle = st.group?.name)
        AqSearchField(
            value = st.searchQuery,
            onValueChange = onQuery,
            placeholder = "Search messages",
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp),
            focusRequester = focusRequester
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 48.dp)
        ) {
            val error = st.searchError
            when {
                // A trimmed query shorter than two characters always shows the hint, even if
                // results or an error are still held in state.
                queryText.length < 2 ->
                    item("hint") {
                        SearchHintItem()
                    }
                // The loading placeholder replaces the list only when there are no results yet.
                // During a new search, the earlier results stay on screen.
                st.searchLoading && st.searchResults.isEmpty() ->
                    item("loading") {
                        SearchLoadingItem()
                    }
                // An error wins over the empty message and also hides any results already found.
                error != null ->
                    item("error") {
                        SearchErrorItem(error, onRetry)
                    }
                st.searchDone && st.searchResults.isEmpty() ->
                    item("empty") {
                        SearchEmptyItem(queryText)
                    }
                else -> {
                    item("count") {
                        SearchCountItem(st)
                    }
                    // Each message row is keyed by the message id and opens that message through
                    // onOpen.
                    items(st.searchResults, key = { it.id }) { message ->
                        GroupInfoSearchRow(message, queryText, { onOpen(message) }, Modifier)
                    }
                }
            }
        }
    }
}

/**
 * Builds one search hit as a card: an avatar, the sender name and time, and up to three lines of
 * snippet with the query highlighted.
 */
@Composable
private fun GroupInfoSearchRow(
    message: Message,
    query: String,
    onOpen: () -> Unit,
    modifier: Modifier
) {
    val accent = groupInfoHitStyle()
    // The name comes from the sender object when there is one, otherwise from the message's own
    // senderName field. Both are cleaned the same way.
    val senderName = message.sender?.let { sender ->
        groupInfoCleanName(sender.name)
    } ?: groupInfoCleanName(message.senderName)
    val displayName = when {
        // The comparison with true is needed because mineFlag can be null, and a null value falls
        // through to the name checks. A blank cleaned name shows as "Member".
        message.mineFlag == true -> "You"
        senderName.isBlank() -> "Member"
        else -> senderName
    }
    // The message text is first cut down to a snippet around the query, and only that snippet is
    // highlighted further down.
    val text = groupInfoSnippet(groupInfoMessageText(message), query)
    Row(
        verticalAlignment = Alignment.Top,
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .aqCard(AqShapes.card)
            .clickable(onClickLabel = "Show in chat", role = Role.Button, onClick = onOpen)
            .heightIn(min = 64.dp)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        // Without a sender object, the avatar is drawn from the display name and the message id
        // instead.
        message.sender?.let { sender ->
            GroupMemberAvatar(sender, size = 36.dp)
        } ?: AqAvatar(null, displayName, message.id, 36.dp)
        Spacer(modifier = Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    displayName,
                    color = if (message.sender != null && message.sender.anonymous) Aq.textMuted else Aq.text,
                    style = AqType.subhead,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    groupInfoWhen(message.createdAt),
                    color = Aq.textMuted,
                    style = AqType.meta
                )
            }
            Spacer(modifier = Modifier.height(3.dp))
            val highlighted = groupInfoHighlight(text, query, accent)
            Text(
                highlighted,
                color = Aq.muted,
                style = AqType.callout,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// ── list items of the two pages ────────────────────────────────────────────

@Composable
private fun AddMemberItem(onAdd: () -> Unit) {
    // The add action sits in its own card with the same bottom gap as a member row, so the spacing
    // matches.
    Column(Modifier.padding(bottom = 6.dp).aqCard(AqShapes.card)) {
        GroupInfoRow(AqIcons3.userPlus, "Add members", onAdd, showChevron = false)
    }
}

@Composable
private fun LazyItemScope.MembersSkeletonItem() = ComposableSingletonsGroupInfoPagesKt.membersSkeleton(this)

@Composable
private fun MembersErrorItem(error: String, onRetry: () -> Unit) =
    GroupInfoErrorState(error, onRetry, title = "Could not load the members")

/**
 * Shows one of two empty messages: an invite hint when nothing is being searched, or a message
 * quoting the trimmed query when a search found nothing.
 */
@Composable
private fun MembersEmptyItem(query: String) {
    AqEmptyState(
        AqIllustration.EmptySearch,
        if (query.isEmpty()) "No members yet" else "No matches",
        if (query.isEmpty()) "Add people or share the invite link." else "No member's name matches \u201c$query\u201d.",
        Modifier.padding(top = 24.dp),
    )
}

/**
 * Wraps the single member in a one-element list and draws index 0, reusing the shared member row
 * content.
 */
@Composable
private fun LazyItemScope.MemberItem(m: MemberRef, viewer: GroupViewer, onMember: (MemberRef) -> Unit, onRemove: (MemberRef) -> Unit, st: GroupInfoState) =
    GroupMembersItemContent(listOf(m), viewer, onMember, onRemove, st).run { Content(0) }

@Composable
private fun LazyItemScope.LoadMoreItem(st: GroupInfoState, onMore: () -> Unit) =
    GroupMembersLoadingItem(st, onMore).run { Content() }

@Composable
private fun LazyItemScope.SearchHintItem() = ComposableSingletonsGroupInfoPagesKt.searchHint(this)

@Composable
private fun LazyItemScope.SearchLoadingItem() = ComposableSingletonsGroupInfoPagesKt.searchLoading(this)

@Composable
private fun SearchErrorItem(error: String, onRetry: () -> Unit) =
    GroupInfoErrorState(error, onRetry, title = "Search did not work")

@Composable
private fun SearchEmptyItem(query: String) {
    AqEmptyState(AqIllustration.EmptySearch, "No messages found", "Nothing in this group matches \u201c$query\u201d.",
        Modifier.padding(top = 24.dp))
}

/**
 * Counts only the results already loaded: one result reads "1 message" and three read "3
 * messages".
 */
@Composable
private fun SearchCountItem(st: GroupInfoState) {
    val n = st.searchResults.size
    Text(if (n == 1) "1 message" else "$n messages", color = Aq.textMuted, style = AqType.caption,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 8.dp))
}
