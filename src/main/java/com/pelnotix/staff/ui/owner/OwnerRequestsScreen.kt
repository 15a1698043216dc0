/*
 * Renders the owner's requests inbox from OwnerRequestsViewModel state. The single tab string
 * decides whether every list, filter, loading flag and error comes from the join-applicant side or
 * the payment-entry side. The view model is started once with the initial tab, and its notice flow
 * is drained into a snackbar host for as long as the screen stays composed. Join approval calls
 * the view model straight from the card. Join declines and both payment actions only store the
 * chosen item in local state, which opens a confirm sheet below the layout, and the view model is
 * called only from that sheet's confirm.
 */
package com.pelnotix.staff.ui.owner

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.StaffApplicant
import com.pelnotix.staff.data.SubscriptionEntry
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqFilterChip
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSegment
import com.pelnotix.staff.ui.theme.AqSegmentedControl
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.thread.PhotoViewer

/**
 * Requests inbox: staff who applied through the join link, and staff payment requests. Each tab
 * has its own filter, list, pull-to-refresh and paging; approve and decline go to
 * OwnerRequestsViewModel, and its notices show as snackbars ("View" opens that staff member).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerRequestsScreen(initialTab: String, onBack: () -> Unit, onOpenStaff: (Long) -> Unit) {
    // viewModel() is scoped to the nearest ViewModelStoreOwner, so the same instance and its lists
    // survive recomposition and configuration changes.
    val vm = viewModel<OwnerRequestsViewModel>()
    // Collection pauses while the lifecycle is below STARTED, so a backgrounded screen stops
    // reading state.
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered so queued snackbars are not lost when the screen recomposes.
    val host = remember { SnackbarHostState() }
    // The notice collector starts once with key Unit; reading through this holder makes a "View"
    // action use the latest onOpenStaff rather than the lambda from the first composition.
    val openStaff = rememberUpdatedState(onOpenStaff)
    // Sheets: the applicant or entry being declined, the entry being approved, the proof shown.
    var declineJoin by remember { mutableStateOf<StaffApplicant?>(null) }
    var declineSub by remember { mutableStateOf<SubscriptionEntry?>(null) }
    var approveSub by remember { mutableStateOf<SubscriptionEntry?>(null) }
    // Holds the proof's url and name; only the url reaches the viewer below.
    var proof by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keyed on Unit, so this runs once per entry into composition; a later change to initialTab
    // does not call start again.
    LaunchedEffect(Unit) { vm.start(initialTab) }
    // collect suspends for the life of the composition and is cancelled when the screen leaves, so
    // notices arriving after that are not shown here.
    LaunchedEffect(Unit) { vm.notices.collect(OwnerRequestsNoticeCollector(host, openStaff)) }

    // Any tab value other than "subscription" counts as the join side, so an unexpected tab string
    // shows the join list.
    val join = state.tab != "subscription"
    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar("Requests", onBack = onBack)
            // Segment ids are the same strings that state.tab holds and vm::selectTab receives, so
            // the selected segment is the one whose id equals state.tab.
            AqSegmentedControl(
                listOf(
                    AqSegment("join", ownerRequestsTabLabel("Join", state.joinPending)),
                    AqSegment("subscription", ownerRequestsTabLabel("Payments", state.subPending)),
                ),
                state.tab,
                vm::selectTab,
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
            // Join filters use the ids "pending" and "rejected", payment filters "pending" and
            // "all"; a chip is selected when the tab's filter string equals its id.
            OwnerChipRow(spacing = 0.dp) {
                if (join) {
                    AqFilterChip("Waiting", state.joinFilter == "pending", { vm.setJoinFilter("pending") })
                    AqFilterChip("Declined", state.joinFilter == "rejected", { vm.setJoinFilter("rejected") })
                } else {
                    AqFilterChip("Waiting", state.subFilter == "pending", { vm.setSubFilter("pending") })
                    AqFilterChip("All", state.subFilter == "all", { vm.setSubFilter("all") })
                }
            }
            // The spinner follows the visible tab's refreshing flag, but vm::refresh gets no tab
            // argument.
            PullToRefreshBox(
                isRefreshing = if (join) state.joinRefreshing else state.subRefreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                // Loading, error and emptiness are all read for the visible tab only, so the other
                // tab's failure never shows here.
                val loading = if (join) state.joinLoading else state.subLoading
                val error = if (join) state.joinError else state.subError
                val empty = if (join) state.applicants.isEmpty() else state.entries.isEmpty()
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 6.dp, bottom = 40.dp)) {
                    // Branch order matters. Skeletons appear only while loading with nothing to
                    // show, and the error only when the list is empty. A failed refresh over five
                    // existing rows therefore keeps the rows visible and falls through to the list
                    // branches.
                    when {
                        // Three 120dp placeholder cards stand in for the first page.
                        loading && empty -> items(3) { OwnerCardSkeleton(height = 120.dp) }
                        error != null && empty -> item {
                            OwnerErrorState("Could not load the requests", error, vm::retry, modifier = Modifier.padding(top = 32.dp))
                        }
                        empty -> item {
                            OwnerEmptyState(
                                AqIcons3.Inbox,
                                "Nothing waiting",
                                if (join) "People who open your join link and sign up show here for your approval."
                                else "Payment screenshots your staff send show here for your approval.",
                            )
                        }
                        join -> items(state.applicants, key = { it.id }, contentType = OwnerJoinItemKey) { a ->
                            OwnerApplicantCard(
                                a,
                                busy = "j${a.id}" in state.busy,
                                onApprove = OwnerJoinApproveAction(vm::approve, a),
                                onDecline = OwnerJoinDeclineAction({ declineJoin = it }, a),
                            )
                        }
                        else -> {
                            // Busy ids from both tabs share one set, so payment ids carry an "s"
                            // prefix and applicants a "j" prefix. This keeps entry 7 and applicant
                            // 7 from disabling each other's buttons.
                            items(state.entries, key = { it.id }, contentType = OwnerSubItemKey) { e ->
                                OwnerSubRequestCard(
                                    e,
                                    busy = "s${e.id}" in state.busy,
                                    onOpenStaff = OwnerSubOpenStaffAction(onOpenStaff, e),
                                    onProof = OwnerSubProofAction({ url, name -> proof = url to name }, e),
                                    onApprove = OwnerSubApproveAction({ approveSub = it }, e),
                                    onDecline = OwnerSubDeclineAction({ declineSub = it }, e),
                                )
                            }
                            // The more row is added only after payment entries and only while
                            // subHasMore holds; subLoadingMore switches it to its loading look.
                            if (state.subHasMore) item { OwnerShowMore(state.subLoadingMore, vm::loadMoreSubs) }
                        }
                    }
                }
            }
        }
        // Drawn last inside the Box so the snackbar sits above the list, anchored to the bottom.
        AqSnackbarHost(host, Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }

    // The view model drops the row at once and reports the outcome as a notice, so each sheet
    // closes as soon as it is confirmed.
    declineJoin?.let { a ->
        OwnerReasonSheet(
            title = "Decline ${a.name}?",
            message = "They cannot sign in. They see your note if you write one.",
            confirmLabel = "Decline",
            onConfirm = { note -> declineJoin = null; vm.decline(a, note) },
            onDismiss = { declineJoin = null },
        )
    }
    // Falls back to 30 days when the entry carries no periodDays. busy and error are fixed because
    // the sheet closes as soon as it is confirmed and never waits for the result.
    approveSub?.let { e ->
        OwnerDaysSheet(
            title = "Approve payment",
            message = "${e.user.name} can chat for the days you choose.",
            confirmLabel = "Approve",
            initialDays = e.periodDays ?: 30,
            busy = false,
            error = null,
            onConfirm = { days, note -> approveSub = null; vm.approveSub(e, days, note) },
            onDismiss = { approveSub = null },
        )
    }
    // The confirm clears declineSub before calling the view model, so a second tap cannot reach
    // the sheet again.
    declineSub?.let { e ->
        OwnerReasonSheet(
            title = "Decline payment?",
            message = "${e.user.name} gets a notification with your note.",
            confirmLabel = "Decline",
            onConfirm = { note -> declineSub = null; vm.declineSub(e, note) },
            onDismiss = { declineSub = null },
        )
    }
    // Only the url is passed on; closing the viewer clears proof, which removes it from
    // composition.
    proof?.let { (url, _) -> PhotoViewer(url, { proof = null }) }
}

/** "Join · 3" while requests wait; a count of zero or not yet known shows the bare label. */
private fun ownerRequestsTabLabel(label: String, pending: Int) = if (pending > 0) "$label · $pending" else label

/** One applicant: who applied and when, with approve and decline (approve only once declined). */
@Composable
private fun OwnerApplicantCard(a: StaffApplicant, busy: Boolean, onApprove: () -> Unit, onDecline: () -> Unit) {
    // The header row shows the avatar and text, with the Declined tag at the far end.
    AqCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqAvatar(a.avatarUrl, a.name, a.id, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(a.name, style = AqType.rowTitleStrong, color = Aq.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining, so a blank email shows just the age with
                // no stray separator.
                Text(
                    listOf(a.email, ownerV3Ago(a.createdAt)).filter { it.isNotBlank() }.joinToString(" · "),
                    style = AqType.rowSubtitle, color = Aq.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The tag appears only for the exact status "rejected"; other statuses show no tag.
            if (a.approvalStatus == "rejected") AqTag("Declined", tone = AqTone.Danger)
        }
        // The owner's earlier note shows only when it has non-blank text.
        if (!a.approvalNote.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("Your note: ${a.approvalNote}", style = AqType.rowSubtitle, color = Aq.muted)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Approve is shown for every status and disabled only while this applicant's "j" id is
            // in the busy set.
            AqPrimaryButton("Approve", onApprove, modifier = Modifier.weight(1f), enabled = !busy)
            // Decline shows only for the exact status "pending", so a rejected applicant has
            // Approve alone.
            if (a.approvalStatus == "pending") {
                AqSecondaryButton("Decline", onDecline, modifier = Modifier.weight(1f), enabled = !busy)
            }
        }
    }
}

/** One payment request: the staff member (tap to open), the ledger line, and approve or decline while pending. */
@Composable
private fun OwnerSubRequestCard(
    e: SubscriptionEntry,
    busy: Boolean,
    onOpenStaff: () -> Unit,
    onProof: (String) -> Unit,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    AqCard {
        // The whole header row is one click target; its click label is the member's name, which
        // accessibility services read out.
        Row(Modifier.fillMaxWidth().clickable(onClickLabel = e.user.name, onClick = onOpenStaff), verticalAlignment = Alignment.CenterVertically) {
            AqAvatar(e.user.avatarUrl, e.user.name, e.user.id, 36.dp)
            Spacer(Modifier.width(10.dp))
            Text(e.user.name, style = AqType.rowTitleStrong, color = Aq.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Proof taps from the ledger line pass straight through to the card's onProof.
        OwnerLedgerRow(e, onProof)
        // The buttons render only while ownerV3IsPending holds for this entry; settled entries
        // show the ledger line alone.
        if (ownerV3IsPending(e)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AqPrimaryButton("Approve", onApprove, modifier = Modifier.weight(1f), enabled = !busy)
                AqSecondaryButton("Decline", onDecline, modifier = Modifier.weight(1f), enabled = !busy)
            }
        }
    }
}
