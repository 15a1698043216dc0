/*
 * Renders the owner's group-chat list and a read-only history sheet from the single state flow of
 * OwnerGroupsViewModel. Every user action (tab, search text, pull-to-refresh, paging, tapping a
 * row, retrying) is handed straight to the view model, and the screen only redraws from the state
 * it gets back. The sheet depends only on state.history, so it can sit over whatever the list
 * shows. Notices come on their own flow and go to one snackbar host.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.OwnerGroupRow
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqSegment
import com.pelnotix.staff.ui.theme.AqSegmentedControl
import com.pelnotix.staff.ui.theme.AqSkeletonRow
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType

/**
 * Owner oversight of every group chat: active or deleted tab, search, paging, and a read-only
 * history sheet for one group. Everything goes through OwnerGroupsViewModel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerGroupsScreen(chatNav: ChatNav) {
    // viewModel() returns the same instance for the same ViewModelStoreOwner, so state and paging
    // survive recomposition and configuration changes.
    val vm = viewModel<OwnerGroupsViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    // remember keeps one host across recompositions, so a snackbar already queued is not dropped
    // when the screen redraws.
    val host = remember { SnackbarHostState() }
    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    // Whether a fetch really happens is decided inside reloadIfStale.
    LaunchedEffect(Unit) { vm.reloadIfStale() }
    // collect never returns while the screen is composed, so it needs its own effect. showSnackbar
    // suspends until the snackbar goes away, so notices show one at a time.
    LaunchedEffect(Unit) { vm.notices.collect { host.showSnackbar(it) } }

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            // The subtitle always counts active groups, even while the deleted tab is selected.
            AqTopBar("Group chats", onBack = chatNav.back, subtitle = ownerPlural(state.activeCount, "active group"))
            // The notice only informs: the tabs, search and list below still load and work.
            if (!state.groupsEnabled) {
                AqNotice(
                    "Group chats are turned off in Settings. Existing groups keep working.",
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
            AqSegmentedControl(
                listOf(
                    AqSegment("active", "Active · ${state.activeCount}"),
                    AqSegment("deleted", "Deleted · ${state.deletedCount}"),
                ),
                state.tab,
                vm::setTab,
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
            AqSearchField(state.query, vm::setQuery, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), "Search groups")
            // weight(1f) gives the list all the height left under the top bar, notice, tabs and
            // search field.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 6.dp, bottom = 40.dp)) {
                    val error = state.error
                    // Branch order decides what wins. With 10 rows loaded and an error set, the
                    // error state replaces the rows. Skeletons show only while nothing has loaded
                    // yet.
                    when {
                        state.loading && state.rows.isEmpty() -> items(4) { OwnerCardSkeleton(height = 72.dp) }
                        error != null -> item {
                            OwnerErrorState("Could not load the groups", error, vm::refresh, modifier = Modifier.padding(top = 32.dp))
                        }
                        // The title follows the query and the message follows the tab. On the
                        // deleted tab with a query, the result is "No groups match" with "Deleted
                        // groups show here."
                        state.rows.isEmpty() -> item {
                            OwnerEmptyState(
                                AqIcons3.chats,
                                if (state.query.isBlank()) "No groups" else "No groups match",
                                if (state.tab == "deleted") "Deleted groups show here." else "Groups your staff create show here.",
                            )
                        }
                        else -> {
                            // Keying by group id keeps each row's item state tied to its group
                            // when pages are appended.
                            items(state.rows, key = { it.group.id }) { row ->
                                OwnerGroupListRow(row) { vm.openHistory(row) }
                            }
                            // This sits only in the non-empty branch, so an empty or failed list
                            // never offers paging.
                            if (state.hasMore) item { OwnerShowMore(state.loadingMore, vm::loadMore) }
                        }
                    }
                }
            }
        }
        // Drawn after the Column in the same Box, so snackbars float over the bottom of the list.
        AqSnackbarHost(host, Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }

    // The sheet exists exactly while state.history is non-null. Dismissing it calls closeHistory.
    state.history?.let { h ->
        AqBottomSheet(title = h.row.group.name, onDismiss = vm::closeHistory) {
            // The height cap plus verticalScroll lets a long history scroll inside the sheet.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                // Copied to locals so the null checks below can smart-cast them.
                val error = h.error
                val privateText = h.privateText
                // Loading wins first. If the history is private and also has an error, the private
                // card shows, not the error.
                when {
                    h.loading -> repeat(4) { AqSkeletonRow(height = 36.dp) }
                    privateText != null -> ChatPrivateCard(message = privateText)
                    error != null -> OwnerErrorState("Could not load the history", error, vm::retryHistory)
                    h.messages.isEmpty() -> Text("No messages yet.", style = AqType.callout, color = Aq.muted)
                    else -> {
                        // Older pages are prepended, so "Show more" sits above the oldest message.
                        if (h.hasMore) OwnerShowMore(h.loadingOlder, vm::loadOlderHistory)
                        h.messages.forEach { OwnerGroupHistoryLine(it) }
                    }
                }
            }
        }
    }
}

/** One group in the list: avatar, name, creator and size, with report and deleted tags. */
@Composable
private fun OwnerGroupListRow(row: OwnerGroupRow, onClick: () -> Unit) {
    val g = row.group
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClickLabel = g.name, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AqGroupAvatar(g.avatarUrl, g.name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(g.name, style = AqType.rowTitleStrong, color = Aq.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a missing creator, and ifEmpty turns an empty time into null so
            // it drops too. So no creator with 3 members and a time reads "3 members · <time>",
            // with no stray separator.
            Text(
                listOfNotNull(row.creatorName?.let { "by $it" }, ownerPlural(g.membersCount, "member"), ownerV3Ago(g.lastMessageAt).ifEmpty { null })
                    .joinToString(" · "),
                style = AqType.rowSubtitle, color = Aq.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The two tags are independent, so a deleted group with open reports shows both.
        if (row.reportsOpen > 0) AqTag(ownerPlural(row.reportsOpen, "report"), tone = AqTone.Danger)
        if (g.deleted) AqTag("Deleted", tone = AqTone.Neutral)
    }
}

/** One read-only history line: system notes centred, other messages as sender, text and time. */
@Composable
private fun OwnerGroupHistoryLine(m: Message) {
    // System notes have no sender line or time, and return early.
    if (m.isSystem) {
        Text(m.body.orEmpty(), style = AqType.caption, color = Aq.textMuted, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
        return
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The sender object's name is used when present, otherwise the plain senderName.
        Text(m.sender?.name ?: m.senderName, style = AqType.calloutStrong, color = Aq.accentText)
        // A null or blank body falls back to the message type in brackets. An image with no text
        // shows "[image]".
        Text(m.body?.takeIf { it.isNotBlank() } ?: "[${m.type}]", style = AqType.callout, color = Aq.text)
        Text(ownerV3Ago(m.createdAt), style = AqType.caption, color = Aq.textMuted)
    }
}
