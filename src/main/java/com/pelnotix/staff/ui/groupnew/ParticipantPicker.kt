/*
 * Builds the participant picker for a new group, plus helpers that turn directory data into
 * `Participant` values and errors into user-facing messages. `ParticipantPicker` only reads a
 * `ParticipantPickerState` and reports user actions through its callbacks; it never changes the
 * state itself. For the active tab it picks the matching rows, loading flag and error, then shows
 * a skeleton, an error or empty state, or the list. On the customers tab a snapshot flow watches
 * the list's scroll position and calls `onLoadMore` near the end. `ParticipantRow` draws each
 * entry so that consecutive rows form one rounded card with inset dividers.
 */
package com.pelnotix.staff.ui.groupnew

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.CustomerRow
import com.pelnotix.staff.data.StaffDirEntry
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCheckCircle
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqPersonChip
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqSegment
import com.pelnotix.staff.ui.theme.AqSegmentedControl
import com.pelnotix.staff.ui.theme.AqSkeletonList
import com.pelnotix.staff.ui.theme.AqType

/** Maps a customer-directory row to a picker participant; the subtitle lists country,
 *  first label and blocked state, or falls back to the availability. */
internal fun participantFromCustomer(r: CustomerRow): Participant {
    // Blank strings are skipped, and only the first group counts. For example, country "Norway",
    // first group "VIP" and blocked give "Norway · Label: VIP · Blocked".
    val c = r.customer
    val parts = ArrayList<String>()
    c.countryName?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
    c.groups.firstOrNull()?.name?.takeIf { it.isNotBlank() }?.let { parts.add("Label: $it") }
    if (c.blocked) parts.add("Blocked")
    // The availability fallback applies only when country, label and blocked state are all absent;
    // then an online customer reads "Online" and any other reads "Customer".
    val subtitle = if (parts.isEmpty()) {
        if (c.online) "Online" else "Customer"
    } else {
        parts.joinToString(" · ")
    }
    // A blank avatar URL becomes null here, so the row's guest-avatar check treats it as missing.
    // The seventh argument is always false for customers, where staff pass `s.verified`.
    return Participant(
        "customer", c.id, c.displayName,
        c.avatarUrl?.takeIf { it.isNotBlank() },
        subtitle, c.online, false, c.isGuest,
    )
}

/** Maps a staff-directory entry to a picker participant. */
internal fun participantFromStaff(s: StaffDirEntry): Participant {
    // Only the exact value "owner" reads as "Owner"; any other role reads as "Staff". An online
    // owner therefore gets the subtitle "Owner · Online".
    val role = if (s.role == "owner") "Owner" else "Staff"
    // Unlike customers, the avatar URL is passed through unchanged, so a blank URL is not turned
    // into null.
    return Participant("staff", s.id, s.name, s.avatarUrl,
        if (s.online) "$role · Online" else role,
        s.online, s.verified, false)
}

/** User-facing message for a failed directory load. */
internal fun participantError(e: Exception, fallback: String): String {
    // Checks run in order. Status 0 always gives the connection message, even when a server
    // message exists; next a non-blank message is used. Everything else, including any
    // non-`ApiException`, gets `fallback`.
    if (e is ApiException) {
        if (e.status == 0) return "No connection. Check your internet and try again."
        val message = e.message
        if (!message.isNullOrBlank()) return message
    }
    return fallback
}

/** The search field + selected chips + Customers/Staff tabs + results list of the
 *  participant picker. This composable renders [state] and forwards interactions;
 *  rows in [ParticipantPickerState.excluded] are shown disabled. */
@Composable
fun ParticipantPicker(
    state: ParticipantPickerState,
    onQuery: (String) -> Unit,
    onTab: (String) -> Unit,
    onToggle: (Participant) -> Unit,
    onRemove: (String) -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This list state is shared by the `LazyColumn` below and the pagination effect, so the effect
    // sees the real scroll position.
    val listState = rememberLazyListState()
    // Pagination: near the list end ask for the next page (customers only). Keyed on a
    // stable Boolean so the snapshotFlow isn't restarted on every state refresh.
    val customersTab = state.tab != "staff"
    // The effect restarts when the tab flips. On the staff tab it returns at once, which stops the
    // previous collection.
    LaunchedEffect(listState, customersTab) {
        if (!customersTab) return@LaunchedEffect
        snapshotFlow {
            val li = listState.layoutInfo
            // With 30 items, a last visible index of 26 gives 26 >= 26, so `onLoadMore` fires.
            // `snapshotFlow` emits only when the Boolean changes, so the call happens on becoming
            // true, not on every scroll frame. The "more" spinner item is counted in
            // `totalItemsCount`.
            val last = li.visibleItemsInfo.lastOrNull()?.index ?: 0
            li.totalItemsCount > 0 && last >= li.totalItemsCount - 4
        }.collect { near -> if (near) onLoadMore() }
    }
    Column(modifier.fillMaxWidth()) {
        AqSearchField(
            value = state.query, onValueChange = onQuery,
            placeholder = "Search customers and staff",
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // Chips appear only once something is selected. The row scrolls sideways instead of
        // wrapping, and removal reports the participant's key, not the participant.
        if (state.selected.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (p in state.selected) {
                    AqPersonChip(
                        name = p.name, avatarUrl = p.avatarUrl, seed = p.id,
                        onRemove = { onRemove(p.key) },
                    )
                }
            }
        }
        // Any tab value other than "staff" highlights Customers, matching `isCustomers` below.
        AqSegmentedControl(
            segments = listOf(
                AqSegment("customers", "Customers"),
                AqSegment("staff", "Staff"),
            ),
            selected = if (state.tab == "staff") "staff" else "customers",
            onSelect = onTab,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 10.dp),
        )
        // Rows, loading flag and error all come from the same tab, so one tab's loading or error
        // never affects the other.
        val isCustomers = state.tab != "staff"
        val rows = if (isCustomers) state.customers else state.staff
        val loading = if (isCustomers) state.customersLoading else state.staffLoading
        val error = if (isCustomers) state.customersError else state.staffError
        // Trimming makes a query of only spaces count as not searching, so the directory-empty
        // messages show instead of "Nothing matches".
        val trimmed = state.query.trim()

        Box(Modifier.fillMaxWidth().weight(1f)) {
            // Branch order matters. Loading or an error replaces the content only when there are
            // no rows, so a refresh keeps showing the old results. A failed search is reported
            // before the empty-directory messages.
            when {
                loading && rows.isEmpty() -> AqSkeletonList(rows = 6, rowHeight = 46.dp)
                error != null && rows.isEmpty() -> AqEmptyState(
                    illustration = AqIllustration.Offline,
                    title = "Could not load",
                    body = error,
                    modifier = Modifier.align(Alignment.Center),
                    actionLabel = "Try again",
                    onAction = onRetry,
                    true,
                )
                rows.isEmpty() && trimmed.isNotEmpty() -> AqEmptyState(
                    illustration = AqIllustration.EmptySearch,
                    title = "Nothing matches “$trimmed”",
                    body = "Try another name, or part of it.",
                    modifier = Modifier.align(Alignment.Center),
                )
                // Empty directory while not searching.
                rows.isEmpty() && isCustomers -> AqEmptyState(
                    illustration = AqIllustration.EmptyChats,
                    title = "No customers yet",
                    body = "Customers appear here after they open your chat link. " +
                        "You can also invite them later with the group link.",
                    modifier = Modifier.align(Alignment.Center),
                )
                rows.isEmpty() -> AqEmptyState(
                    illustration = AqIllustration.EmptyGroups,
                    title = "No other staff yet",
                    body = "Staff members the owner adds show up here.",
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> LazyColumn(Modifier.fillMaxSize(), state = listState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 120.dp)) {
                    // Items are keyed by `p.key`, which must be unique within the list, since
                    // `LazyColumn` rejects duplicate keys. The first and last flags let the rows
                    // draw as one card.
                    itemsIndexed(
                        rows,
                        key = { _, p -> p.key },
                    ) { index, p ->
                        ParticipantRow(
                            p = p, isFirst = index == 0, isLast = index == rows.size - 1,
                            selected = state.isSelected(p),
                            excluded = p.key in state.excluded,
                            onToggle = { onToggle(p) },
                        )
                    }
                    // The spinner row is added only while the customers tab reports more pages;
                    // the staff list never paginates.
                    if (isCustomers && state.customersMore) {
                        // Spinner at the end while more customers can be loaded.
                        item(key = "more") {
                            Column(horizontalAlignment = Alignment.CenterHorizontally,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp)) {
                                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp,
                                    color = Aq.accent)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One directory row. The row toggles selection; verified staff carry the verified
 *  seal, and excluded rows are disabled and dimmed. */
@Composable
private fun ParticipantRow(
    p: Participant,
    isFirst: Boolean,
    isLast: Boolean,
    selected: Boolean,
    excluded: Boolean,
    onToggle: () -> Unit,
) {
    // The host view is needed so the tap can trigger haptic feedback.
    val view = LocalView.current
    val corner: Dp = 20.dp
    // Only the outer corners are rounded. A lone row is both first and last, so all four corners
    // get 20.dp, while middle rows stay square.
    val shape = RoundedCornerShape(
        topStart = if (isFirst) corner else 0.dp, topEnd = if (isFirst) corner else 0.dp,
        bottomStart = if (isLast) corner else 0.dp, bottomEnd = if (isLast) corner else 0.dp,
    )
    // The background sits on this outer column, so the dimming applied to the inner row fades only
    // the content, not the card surface.
    Column(Modifier.fillMaxWidth().clip(shape)
        .background(if (Aq.isDark) Aq.surfaceRaised else Aq.surface)) {
        // Excluded rows cannot be clicked. The accessibility label changes with the state, such as
        // "Add Ana" or "Remove Ana", and the row is announced as a checkbox. The 0.55 alpha dims
        // excluded content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !excluded,
                    onClickLabel = (if (selected) "Remove " else "Add ") + p.name,
                    role = Role.Checkbox,
                ) { AqHaptics.tap(view); onToggle() }
                .heightIn(min = 64.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .graphicsLayer { alpha = if (excluded) 0.55f else 1f },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The guest look applies only when there is no avatar URL; a guest with a photo shows
            // the photo.
            AqAvatar(
                url = p.avatarUrl,
                seed = p.id,
                name = p.name,
                size = 46.dp,
                online = p.online,
                isGuest = p.guest && p.avatarUrl == null,
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        p.name,
                        color = Aq.text,
                        style = AqType.rowTitleStrong,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    if (p.verified) {
                        Spacer(Modifier.width(5.dp))
                        Icon(
                            AqIcons3.verifiedSeal,
                            "Verified staff",
                            Modifier.size(16.dp),
                            tint = Aq.verified,
                        )
                    }
                }
                Spacer(Modifier.height(1.dp))
                // For excluded rows, "Already in the group" replaces the normal subtitle.
                Text(
                    if (excluded) "Already in the group" else p.subtitle,
                    color = Aq.muted,
                    style = AqType.rowSubtitle,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(10.dp))
            // Excluded rows show a checked circle even though they are not in the selection.
            AqCheckCircle(selected = selected || excluded)
        }
        // The divider starts 74.dp in, which equals 14.dp padding plus the 46.dp avatar plus the
        // 14.dp spacer, so it lines up under the text column. The last row has no divider.
        if (!isLast) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 74.dp)
                    .height(1.dp)
                    .background(Aq.divider)
            )
        }
    }
}
