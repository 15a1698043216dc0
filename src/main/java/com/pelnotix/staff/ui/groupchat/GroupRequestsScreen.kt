/*
 * Shows a group's pending join requests and sends approve or decline taps to
 * GroupRequestsViewModel. The screen gets a view model keyed by the group id, binds it, and
 * collects both its state and its stream of toast messages. From that state it shows one of three
 * things: a gone state, an admin-only notice, or a pull-to-refresh list. The list shows a
 * skeleton, an error, an empty notice, or one card per request. A card is busy while its request
 * id is in st.busy, and snackbars float over the content at the bottom.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.JoinRequestItem
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqOutlineButton
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSkeletonList
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.util.Fmt

/**
 * GroupRequestsScreen — the pending group join-requests inbox. A row whose
 * request is in flight is shown as busy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupRequestsScreen(groupId: Long, onBack: () -> Unit) {
    // The key carries the group id, so each group gets its own view model in the store, and
    // opening another group does not reuse the last one's state.
    val vm: GroupRequestsViewModel = viewModel(key = "group-requests-$groupId")
    // Keyed on groupId, so bind runs again only when the id changes, not on every recomposition.
    LaunchedEffect(groupId) { vm.bind(groupId) }
    val st by vm.state.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    val view = LocalView.current

    // Keyed on vm, so a single collector lives across recompositions. showSnackbar suspends until
    // the snackbar goes away, so toasts that arrive in a burst are shown one after another.
    LaunchedEffect(vm) {
        vm.toasts.collect { snack.showSnackbar(it) }
    }

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = "Join requests",
                onBack = onBack,
                subtitle = when (st.items.size) {
                    0 -> null
                    1 -> "1 person waiting"
                    else -> "${st.items.size} people waiting"
                },
            )

            // Local vals let the compiler smart-cast these nullable values to non-null inside the
            // branches below.
            val gone = st.gone
            val error = st.error

            // Branch order sets priority. A gone group wins even when notAllowed is also true, and
            // the list shows only when neither applies.
            when {
                gone != null -> GroupInfoGoneState(
                    reason = gone,
                    name = "",
                    onBack = onBack,
                )

                st.notAllowed -> {
                    AqEmptyState(
                        illustration = AqIllustration.PrivacyPrivate,
                        title = "Only admins handle requests",
                        body = "Group admins approve the people who ask to join.",
                        modifier = Modifier.padding(top = 32.dp),
                        actionLabel = "Go back",
                        onAction = onBack,
                        true,
                    )
                }

                else -> {
                    // A pull gesture loads with pull and silent both true, and the spinner follows
                    // st.refreshing instead of st.loading.
                    PullToRefreshBox(
                        isRefreshing = st.refreshing,
                        onRefresh = { vm.load(pull = true, silent = true) },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(
                                start = 16.dp, end = 16.dp, top = 6.dp, bottom = 48.dp,
                            ),
                        ) {
                            // The list states only apply while there are no items. Empty and
                            // loading shows the skeleton even if error is set. Empty with an error
                            // shows the retry state. If rows already exist they stay on screen, so
                            // a failed or slow refresh never wipes them.
                            when {
                                st.items.isEmpty() && st.loading -> item(key = "skeleton") {
                                    AqSkeletonList()
                                }

                                // Retry loads with pull and silent both false, which differs from
                                // the pull gesture above.
                                st.items.isEmpty() && error != null -> item(key = "error") {
                                    GroupInfoErrorState(
                                        message = error,
                                        onRetry = { vm.load(pull = false, silent = false) },
                                        title = "Could not load the requests",
                                    )
                                }

                                st.items.isEmpty() -> item(key = "empty") {
                                    AqEmptyState(
                                        illustration = AqIllustration.EmptyChats,
                                        title = "No one is waiting",
                                        body = "New join requests will appear here for you to review.",
                                    )
                                }

                                else -> items(items = st.items, key = { it.id }) { r ->
                                    val pending = r.id in st.busy
                                    // Items are keyed by request id, so animateItem can animate
                                    // rows as they are added or removed and each card's state
                                    // stays with its own request.
                                    GroupRequestsCard(
                                        item = r,
                                        busy = pending,
                                        modifier = Modifier.animateItem(),
                                        onApprove = {
                                            AqHaptics.confirm(view)
                                            vm.approve(r)
                                        },
                                        onDecline = {
                                            AqHaptics.tap(view)
                                            vm.reject(r)
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // It is drawn after the Column inside the Box, so it sits above the list and stays clear
        // of the navigation bar.
        AqSnackbarHost(
            snack,
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
        )
    }
}

/**
 * One request card, with an identity row on top and a Decline and Approve row below. It only
 * reports taps through its callbacks and does no work itself.
 */
@Composable
private fun GroupRequestsCard(
    item: JoinRequestItem,
    busy: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier,
) {
    // The flag and the time-ago text can come back empty. The Text calls below drop the separator
    // in that case rather than showing a dangling one.
    val flag = Fmt.flag(item.customerCountryCode)
    val ago = Fmt.ago(Fmt.parseIso(item.createdAt))
    // A name that is blank after cleaning falls back to "Guest".
    val name = item.customerName.groupInfoCleanName().ifBlank { "Guest" }

    Column(
        modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .aqCard(AqShapes.card)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The guest avatar is used only when there is no avatar URL and the name is "Guest". A
            // customer whose cleaned name is literally "Guest" and who has no URL also gets it.
            AqAvatar(
                url = item.customerAvatarUrl,
                name = name,
                seed = item.customerId,
                size = 46.dp,
                isGuest = item.customerAvatarUrl == null && name == "Guest",
            )
            Spacer(Modifier.width(12.dp))
            // Weight takes the width left after the avatar and spacer, so a long name is cut with
            // an ellipsis instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                // When a flag exists it follows the name after two spaces, and the whole line is
                // clipped to one line.
                Text(
                    text = if (flag.isNotEmpty()) "$name  $flag" else name,
                    style = AqType.rowTitleStrong,
                    color = Aq.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = if (ago.isNotEmpty()) "Asked to join · $ago" else "Asked to join",
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                    maxLines = 1,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // Both buttons use weight(1f), so they split the row width evenly.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // While busy, Decline is disabled and Approve shows its loading look, so the user can
            // see the request is still in flight.
            AqOutlineButton(
                text = "Decline",
                onClick = onDecline,
                enabled = !busy,
                modifier = Modifier.weight(1f),
            )
            AqPrimaryButton(
                text = "Approve",
                onClick = onApprove,
                icon = AqIcons3.Check,
                loading = busy,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
