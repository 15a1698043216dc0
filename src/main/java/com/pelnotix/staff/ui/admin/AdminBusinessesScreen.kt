/*
 * Renders the admin list of businesses from the state flow of AdminBusinessesViewModel and sends
 * every user action back to it: query edits, status chip picks, pull-to-refresh, retries and
 * requests for the next page. The screen does not change the rows itself. It reads one state
 * snapshot per recomposition and uses its loading, rows, error and paging flags to pick which list
 * body to show. Paging is driven by scroll position: a derived flag watches the lazy list layout,
 * and a keyed effect calls loadMore. Row taps and both add buttons are passed out through the
 * onOpenBusiness and onCreate callbacks.
 */
package com.pelnotix.staff.ui.admin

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.PlatformBusiness
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqChipItem
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqFab
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqFilterChips
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqLargeTitleTopBar
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

/** Admin businesses list: large-title bar with search, status chips, paged infinite scroll,
 *  pull-to-refresh, FAB create, empty and skeleton states. */
@Composable
fun AdminBusinessesScreen(
    onOpenBusiness: (Long) -> Unit,
    onCreate: () -> Unit,
    model: AdminBusinessesViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least started, so the
    // state stops updating while the screen is in the background.
    val st by model.state.collectAsStateWithLifecycle()
    // The host view is kept only so the refresh gesture can fire a haptic tap through AqHaptics.
    val view = LocalView.current
    // The same list state drives the LazyColumn and the nearEnd check, so the check reads exactly
    // the layout the user scrolls.
    val listState = rememberLazyListState()

    // Reload the list if it is stale.
    LaunchedEffect(Unit) { model.reloadIfStale() }

    // Infinite scroll: load the next page as the last rows near the viewport.
    val nearEnd by remember {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
        // frame that changes layoutInfo.
        derivedStateOf {
            val info = listState.layoutInfo
            // With nothing visible the index falls back to 0.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            // The last five item slots count as near the end, and footer items are among them. For
            // example, with 20 items a last visible index of 15 gives 15 >= 15, which is true,
            // while index 14 is false. With five or fewer items any laid-out list counts as near
            // the end, and an empty layout never does.
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 5
        }
    }
    // rows.size is a key, so the effect runs again after a page arrives even if nearEnd stays
    // true. This keeps loading while a short list still shows its end.
    LaunchedEffect(nearEnd, st.hasMore, st.rows.size) {
        // The moreError guard stops automatic retries on every key change. The footer's Try again
        // button is the manual path.
        if (nearEnd && st.hasMore && !st.loadingMore && !st.moreError) model.loadMore()
    }

    // Subtitle for the top bar. It is null with no rows, and "N+ shown" while more pages remain
    // because the total is not known here; for example, 40 rows with hasMore gives "40+ shown".
    // Otherwise it is the exact count worded by adminPlural.
    val count = when {
        st.rows.isEmpty() -> null
        st.hasMore -> "${st.rows.size}+ shown"
        else -> adminPlural(st.rows.size, "business", "businesses")
    }

    Column(Modifier.fillMaxSize().background(Aq.surface)) {
        // The trailing lambdas give the bar its add action and its search field. The plus button
        // and the FAB both call onCreate.
        AqLargeTitleTopBar(
            "Businesses", null, count,
            {
                AqIconButton(
                    icon = AqIcons3.plus, contentDescription = "Add business",
                    onClick = onCreate,
                )
            },
        ) {
            // Each keystroke goes straight to model.setQuery; no filtering of rows happens in this
            // composable.
            AqSearchField(
                st.query, model::setQuery, Modifier,
                "Search business, owner or email", true,
            )
        }
        // The chip keys are the status values handed to the view model. "all" is also the value
        // AdminBusinessesEmpty treats as unfiltered.
        AqFilterChips(
            items = listOf(AqChipItem("all", "All"), AqChipItem("active", "Active"), AqChipItem("inactive", "Inactive")),
            selected = st.status, onSelect = model::setStatus,
        )
        Spacer(Modifier.height(4.dp))
        // weight(1f) gives the list all the height left under the bar and chips, and the Box lets
        // the FAB float over the list.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The pull spinner follows st.refreshing, a flag separate from st.loading; only
            // st.loading swaps the list for the skeleton.
            PullToRefreshBox(
                isRefreshing = st.refreshing,
                onRefresh = { AqHaptics.tap(view); model.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The 104 dp bottom padding lets the last row and footer scroll clear of the FAB.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 104.dp),
                ) {
                    // Order matters here. Loading wins even when rows exist. The empty branch
                    // covers both errors and no results, so an error that arrives while rows are
                    // present leaves the rows showing.
                    when {
                        st.loading -> item(key = "skeleton") { AdminBusinessesSkeleton() }
                        st.rows.isEmpty() -> item(key = "empty") {
                            AdminBusinessesEmpty(model, onCreate, st)
                        }
                        else -> {
                            // Keys must be unique within a LazyColumn, so the rows must not hold
                            // two businesses with the same id. Stable keys also keep the scroll
                            // position when pages are appended.
                            items(st.rows, key = { "biz-${it.id}" }) { b ->
                                AdminBusinessRow(b, onClick = { onOpenBusiness(b.id) })
                            }
                            when {
                                // At most one footer shows, and loading beats error. The end note
                                // needs more than eight rows, so a short complete list has no
                                // footer.
                                st.loadingMore -> item(key = "more-loading") { AdminMoreLoading() }
                                st.moreError -> item(key = "more-error") { AdminMoreError(model) }
                                !st.hasMore && st.rows.size > 8 -> item(key = "end") { AdminListEnd() }
                            }
                        }
                    }
                }
            }
            // Aligned to the bottom end of the Box with a 16 dp inset, drawn over the list.
            AqFab(
                AqIcons3.plus,
                "Add business",
                onCreate,
                Modifier.align(Alignment.BottomEnd).padding(16.dp),
                "Add business",
            )
        }
    }
}

/** One business row: avatar, name with a turned-off tag, owner line, staff/customer counts with
 *  pending, subscription and privacy tags, and relative last-active. */
@Composable
fun AdminBusinessRow(b: PlatformBusiness, onClick: () -> Unit, modifier: Modifier = Modifier, compact: Boolean = false) {
    val owner = b.owner
    // clickable comes before padding, so the whole row including its padding is the touch target,
    // and onClickLabel gives accessibility services the business name. A turned-off business is
    // faded to 0.7 alpha.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 68.dp else 76.dp)
            .clickable(onClickLabel = b.name, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = 10.dp)
            .alpha(if (b.isActive) 1f else 0.7f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With compact set, the avatar, minimum height and side padding all shrink.
        AqAvatar(null, b.name, b.id, if (compact) 46.dp else 52.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // weight with fill = false lets the name take only its own width. A short name has
                // the Turned off tag right after it, while a long name ellipsizes instead of
                // pushing the tag out. A blank name falls back to "Business" plus the id.
                Text(
                    b.name.ifBlank { "Business ${b.id}" },
                    modifier = Modifier.weight(1f, fill = false),
                    color = Aq.text,
                    style = AqType.rowTitleStrong,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!b.isActive) {
                    Spacer(Modifier.width(6.dp))
                    AqTag("Turned off", tone = AqTone.Danger)
                }
            }
            Spacer(Modifier.height(1.dp))
            // A missing owner shows a fixed line in place of the name and email.
            Text(
                if (owner == null) "No owner yet" else "${owner.name} · ${owner.email}",
                color = Aq.muted,
                style = AqType.rowSubtitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Staff uses the same word for one and many. This text takes weight so it
                // ellipsizes before the tags that follow it.
                Text(
                    adminPlural(b.staffCount, "staff", "staff") + " · " + adminPlural(b.customersCount, "customer"),
                    modifier = Modifier.weight(1f, fill = false),
                    color = Aq.muted,
                    style = AqType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The waiting tag appears only for a positive pending count.
                if (b.pendingStaff > 0) {
                    AqTag("${b.pendingStaff} waiting", tone = AqTone.Warning)
                }
                // Compact rows drop the subscription tag to save width.
                if (b.subscriptionEnabled && !compact) {
                    AqTag("Subscription", tone = AqTone.Info)
                }
                if (b.chatPrivacy) {
                    AdminPrivacyChip()
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        // The right column keeps its natural width, and the middle column's weight takes the rest.
        Column(horizontalAlignment = Alignment.End) {
            Text(adminAgo(b.lastActiveAt, "Never"), color = Aq.textMuted, style = AqType.caption, maxLines = 1)
            Spacer(Modifier.height(6.dp))
            // The chevron has no content description because the row's click label already names
            // it.
            Icon(AqIcons3.chevron, null, Modifier.size(18.dp), tint = Aq.textMuted)
        }
    }
}

/** Tag shown when a business has private staff chats turned on. */
@Composable
fun AdminPrivacyChip(modifier: Modifier = Modifier) {
    // mergeDescendants with one content description makes screen readers announce the chip as a
    // single element rather than the icon and text separately. The icon's null description follows
    // from the same choice.
    Row(
        modifier = modifier
            .clip(AqShapes.tag)
            .background(Aq.accentSoft)
            .heightIn(min = 20.dp)
            .semantics(mergeDescendants = true) { contentDescription = "Private staff chats on" }
            .padding(horizontal = 6.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AqIcons3.lock, null, Modifier.size(11.dp), tint = Aq.accentText)
        Spacer(Modifier.width(3.dp))
        Text("Private chats", color = Aq.accentText, style = AqType.tag, maxLines = 1)
    }
}

/** Placeholder rows while the first page loads. */
@Composable
private fun AdminBusinessesSkeleton() {
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        // The six placeholder rows reuse the real row's 76 dp minimum height, padding, 52 dp
        // avatar and 14 dp gap, so the real rows replace them without a jump in layout.
        repeat(6) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 76.dp).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AqShimmerBlock(Modifier.size(52.dp), CircleShape)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    AqShimmerBlock(Modifier.fillMaxWidth(0.6f).height(16.dp))
                    Spacer(Modifier.height(8.dp))
                    AqShimmerBlock(Modifier.fillMaxWidth(0.85f).height(12.dp))
                }
            }
        }
    }
}

/** No rows: the load error with a retry, no match for the search or filter, or no business yet. */
@Composable
private fun LazyItemScope.AdminBusinessesEmpty(
    model: AdminBusinessesViewModel,
    onCreate: () -> Unit,
    st: AdminBusinessesState,
) {
    // Copied to a local so the null check below smart-casts it to non-null for the message.
    val error = st.error
    // Filtered means a non-blank query or a status other than "all". An error takes precedence
    // over both, and only the unfiltered empty state offers the add action.
    val filtered = st.query.isNotBlank() || st.status != "all"
    when {
        // fillParentMaxHeight is why this is a LazyItemScope extension: each state fills 80% of
        // the list viewport instead of collapsing to its own height.
        error != null -> AdminErrorState(
            title = "Could not load the businesses",
            message = error,
            onRetry = { model.refresh() },
            modifier = Modifier.fillParentMaxHeight(0.8f),
        )
        filtered -> AqEmptyState(
            illustration = AqIllustration.EmptySearch,
            title = "No businesses found",
            body = "Try another name or email, or another status.",
            modifier = Modifier.fillParentMaxHeight(0.8f),
        )
        else -> AqEmptyState(
            illustration = AqIllustration.EmptyChats,
            title = "No businesses yet",
            body = "Add the first business and its owner account.",
            modifier = Modifier.fillParentMaxHeight(0.8f),
            actionLabel = "Add business",
            onAction = onCreate,
        )
    }
}

/** Footer while the next page loads. */
@Composable
private fun AdminMoreLoading() {
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), color = Aq.accent, strokeWidth = 2.dp)
    }
}

/** Footer when the next page failed, with a retry. */
@Composable
private fun AdminMoreError(model: AdminBusinessesViewModel) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Could not load more businesses.", color = Aq.muted, style = AqType.callout)
        // This calls loadMore directly, bypassing the scroll effect that stops on moreError.
        AqGhostButton(text = "Try again", onClick = { model.loadMore() }, icon = AqIcons3.refresh)
    }
}

/** Footer once every page is loaded. */
@Composable
private fun AdminListEnd() {
    Text(
        "That's every business.",
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        color = Aq.textMuted,
        style = AqType.caption,
        textAlign = TextAlign.Center,
    )
}
