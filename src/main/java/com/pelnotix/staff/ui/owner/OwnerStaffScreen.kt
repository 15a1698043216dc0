/*
 * Builds the owner's staff roster. The view model supplies the rows and applicant data, and the
 * screen filters the rows locally by a trimmed search string and one of four filter ids. Both the
 * search string and the filter id are kept in rememberSaveable, so they survive configuration
 * change and process recreation. ownerStaffMatches is the single predicate, applied inside a
 * remembered filter that reruns only when rows, query or filter change. The pull-to-refresh area
 * hands the state, counts and callbacks to OwnerStaffPullContent. An add-staff FAB floats over the
 * roster once any rows exist.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.StaffApplicant
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.NameWithBadge
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqFab
import com.pelnotix.staff.ui.theme.AqFilterChip
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqLargeTitleTopBar
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

/** Roster filters: id to chip label. "all" shows everyone. */
private val OWNER_STAFF_FILTERS = listOf(
    "all" to "All",
    "online" to "Online",
    "no_app" to "No app",
    "off" to "Turned off",
)

/**
 * Whether [row] passes the search [query] (already trimmed; matched against name, email and link
 * name) and the roster [filter].
 */
internal fun ownerStaffMatches(row: StaffRow, query: String, filter: String): Boolean {
    val u = row.user
    // Matching ignores case (the true argument), and an empty query passes every row, so "ann"
    // matches a name such as "Joanna".
    val hit = query.isEmpty() || u.name.contains(query, true) || u.email.contains(query, true) ||
        row.slug.contains(query, true)
    // An unknown filter id falls to else and keeps the row. "online" needs both isActive and
    // online, so a turned-off account never counts as online.
    return hit && when (filter) {
        "online" -> row.isActive && u.online
        "no_app" -> !row.appInstalled
        "off" -> !row.isActive
        else -> true
    }
}

/**
 * Staff tab of the owner workspace: the roster with search and filters, the pending join-requests
 * banner and the join-link card. [onOpenPending] opens the create-staff form, and
 * [onOpenJoinRequests] the join-link screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerStaffScreen(
    onOpenMember: (Long) -> Unit,
    onOpenPending: () -> Unit,
    onOpenTeams: () -> Unit,
    onOpenRequests: () -> Unit,
    onOpenJoinRequests: () -> Unit,
    vm: OwnerStaffViewModel = viewModel(),
) {
    // Kept as a State object rather than a delegate because it is handed whole to
    // OwnerStaffPullContent.
    val st = vm.state.collectAsStateWithLifecycle()
    // The host view is needed for the haptic tap on refresh.
    val view = LocalView.current
    // Query and filter are passed on as MutableState so the search field and pull content can
    // write them back.
    val query = rememberSaveable { mutableStateOf("") }
    val filter = rememberSaveable { mutableStateOf("all") }

    // A return to the tab reloads quietly unless the data is only a few seconds old.
    LaunchedEffect(Unit) { vm.reloadIfStale() }

    val rows = st.value.rows
    val q = query.value.trim()
    // q is trimmed here, once, which meets ownerStaffMatches' expectation of a trimmed query; a
    // query of only spaces therefore shows everyone.
    val shown = remember(rows, q, filter.value) { rows.filter { ownerStaffMatches(it, q, filter.value) } }
    // applicantsPending is -1 until the first answer; the list length stands in until then.
    val waiting = st.value.applicantsPending.takeIf { it >= 0 } ?: st.value.applicants.size

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            // The subtitle is hidden while there are no rows; otherwise it counts accounts through
            // ownerPlural.
            AqLargeTitleTopBar(
                title = "Staff",
                subtitle = if (rows.isEmpty()) null else ownerPlural(rows.size, "account"),
                actions = { AqIconButton(AqIcons3.users, "Teams", onClick = onOpenTeams) },
                showDivider = false,
                bottom = { OwnerStaffSearchContent(query) },
            )
            // Four chips can be wider than the screen, so the row scrolls sideways.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OWNER_STAFF_FILTERS.forEach { (id, label) ->
                    AqFilterChip(label, filter.value == id, { filter.value = id })
                }
            }
            // The haptic tap fires before refresh is requested.
            PullToRefreshBox(
                isRefreshing = st.value.refreshing,
                onRefresh = { AqHaptics.tap(view); vm.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // OwnerStaffPullContent receives the state, the banner count, the filtered rows
                // and every callback.
                val content = OwnerStaffPullContent(
                    st, waiting, onOpenRequests, onOpenJoinRequests, shown, query, vm,
                    onOpenPending, filter, onOpenMember,
                )
                with(content) { Content() }
            }
        }
        // The empty state has its own "Add staff" button, so the FAB shows only beside rows.
        if (rows.isNotEmpty()) {
            // navigationBarsPadding keeps the button clear of the system bar before the 20dp
            // margin is applied.
            AqFab(
                AqIcons3.userPlus,
                "Add staff",
                onClick = onOpenPending,
                modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(20.dp),
            )
        }
    }
}

/** One roster row: avatar, name, email or subscription line, and the account's state tags. */
@Composable
internal fun OwnerStaffListRow(row: StaffRow, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val u = row.user
    AqCard(modifier = modifier, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqAvatar(u.avatarUrl, u.name, u.id, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The badge appears when the user is verified.
                NameWithBadge(u.name, u.verified, fontSize = 15.5.sp, weight = FontWeight.SemiBold, size = 15.dp)
                // The subscription summary wins when ownerV3SubLine returns one; otherwise the
                // email fills the line.
                Text(
                    ownerV3SubLine(row.subscription) ?: u.email,
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The Owner tag is independent of the state tags that follow.
                    if (u.isOwner) AqTag("Owner", tone = AqTone.Warning)
                    // A turned-off account shows that first, even while the app is still open.
                    if (!row.isActive) AqTag("Turned off", tone = AqTone.Danger)
                    else if (u.online) AqTag("Online", tone = AqTone.Success)
                    // The no-app tag can appear beside either state tag.
                    if (!row.appInstalled) AqTag("No app yet", tone = AqTone.Neutral)
                }
            }
            Spacer(Modifier.width(8.dp))
            // Only exactly one uses the fixed text; zero shows "0 open".
            Text(if (row.openChats == 1) "1 open" else "${row.openChats} open", style = AqType.caption, color = Aq.muted)
        }
    }
}

/** Banner above the roster: how many people asked to join, with the first names. */
@Composable
internal fun OwnerStaffRequestsBanner(
    waiting: Int,
    applicants: List<StaffApplicant>,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is one click target for onOpen.
    AqCard(modifier = modifier, onClick = onOpen) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(AqIcons3.inbox, tone = AqTone.Accent, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // waiting of 0 reads "0 people want to join".
                Text(
                    if (waiting == 1) "1 person wants to join" else "$waiting people want to join",
                    style = AqType.rowTitleStrong,
                    color = Aq.text,
                )
                // At most three names are shown, and a blank name falls back to the email. With
                // five applicants the count reads 5 while only the first three are named.
                val names = applicants.take(3).joinToString(", ") { it.name.ifBlank { it.email } }
                // With no applicants loaded the name line is empty, so a generic prompt takes its
                // place.
                Text(
                    if (names.isEmpty()) "Review their requests" else names,
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The chevron is decorative, so it has no content description.
            Icon(AqIcons3.chevron, contentDescription = null, modifier = Modifier.size(18.dp), tint = Aq.textMuted)
        }
    }
}

/** Placeholder cards while the roster loads for the first time. */
@Composable
internal fun OwnerStaffSkeleton() {
    // Four 76dp placeholders stand in for roster rows.
    Column { repeat(4) { OwnerCardSkeleton(76.dp) } }
}
