/*
 * Shows a screen for adding people to one group chat: a search field, chips for the current
 * selection, a Customers/Team tab switch, and a list of people that can be toggled on or off.
 * GroupMemberAddScreen reads all of its state from GroupMemberAddViewModel. It sends every user
 * action back as a call such as toggle, setQuery, setTab, add, retry or loadCustomers. It also
 * listens to two flows from the view model, one for toast messages and one that closes the screen.
 * GroupMemberAddRow draws one person, and it is dimmed and not clickable when that person is
 * already a member or blocked.
 */
package com.pelnotix.staff.ui.groupchat

import android.view.HapticFeedbackConstants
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCheckCircle
import com.pelnotix.staff.ui.theme.AqChipItem
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqFilterChips
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqPersonChip
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqSpinner
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqBodyBold
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.ui.theme.toastSerif

/**
 * Add-members screen: pick customers or team members (multi-select) and add them to the group.
 * Users who may not add people see an admin-only gate; state comes from [GroupMemberAddViewModel].
 */
@Composable
fun GroupMemberAddScreen(
    groupId: Long,
    onBack: () -> Unit,
) {
    // The key includes groupId, so each group gets its own view model in the current store owner
    // and selections from one group never appear on another.
    val vm: GroupMemberAddViewModel = viewModel(key = "group-add-$groupId")
    // The effect restarts whenever groupId changes, so bind is called again with the new id.
    // Recomposition alone does not call it again.
    androidx.compose.runtime.LaunchedEffect(groupId) { vm.bind(groupId) }
    val state by vm.state.collectAsStateWithLifecycle()
    val hostState = remember { SnackbarHostState() }
    val view = LocalView.current
    // Collecting a flow suspends forever, so toasts and done each need their own effect. Both
    // effects are tied to vm and live as long as the screen shows this view model.
    LaunchedEffect(vm) { vm.toasts.collect { hostState.toastSerif(it) } }
    // Each emission on done calls onBack, which lets the view model close the screen without
    // knowing how navigation works.
    LaunchedEffect(vm) { vm.done.collect { onBack() } }

    // Only the exact string "staff" picks the team list, and any other tab value, such as
    // "customers", falls back to customers. The loading and error values below follow the same
    // rule.
    val list = when (state.tab) { "staff" -> state.staff; else -> state.customers }
    val loading = if (state.tab == "staff") state.staffLoading else state.customersLoading
    val listError = if (state.tab == "staff") state.staffError else state.customersError
    // The trimmed query only picks the wording of the empty state, so a query of only spaces
    // counts as no search.
    val trimmedQuery = state.query.trim()

    Box(modifier = Modifier.fillMaxSize().background(Aq.sand)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header: title, selection summary and the Add action.
            AqTopBar(
                title = "Add members",
                onBack = onBack,
                actions = {
                    if (state.canAdd) {
                        // The button appears only for users who can add people. It stays disabled
                        // until at least one person is selected and shows progress while
                        // state.adding is true.
                        AqPrimaryButton(
                            text = "Add",
                            onClick = vm::add,
                            modifier = Modifier.padding(end = 8.dp),
                            enabled = state.selected.isNotEmpty(),
                            loading = state.adding,
                            compact = true,
                        )
                    }
                },
                subtitle = when {
                    // A selection takes priority in the subtitle: 3 selected with room 7 reads "3
                    // selected · 7 more fit". With nothing selected, a blank group name shows no
                    // subtitle and any other name shows that name.
                    state.selected.isNotEmpty() -> "${state.selected.size} selected · ${state.room} more fit"
                    state.groupName.isBlank() -> null
                    else -> state.groupName
                },
            )

            // Copying these into local vals lets the when below smart-cast them to non-null.
            val gone = state.gone
            val error = state.error
            // The branches are checked in order. A gone group wins over everything. An error or
            // the admin-only gate shows only after loading ends, so while loading the search and
            // list appear, with the skeleton, even if canAdd is still false.
            when {
                gone != null -> GroupInfoGoneState(gone, state.groupName, onBack)
                error != null && !state.loading ->
                    GroupInfoErrorState(error, onRetry = vm::retry, title = "Could not load the group")
                !state.loading && !state.canAdd -> AqEmptyState(
                    illustration = AqIllustration.PrivacyPrivate,
                    title = "Only admins can add people",
                    body = "Ask a group admin to add them, or share the invite link.",
                    modifier = Modifier.padding(top = 32.dp),
                    actionLabel = "Go back",
                    onAction = onBack,
                    true,
                )
                else -> {
                    // Each keystroke goes to setQuery, and the shown lists come back through
                    // state, so any filtering happens in the view model.
                    AqSearchField(
                        value = state.query,
                        onValueChange = vm::setQuery,
                        placeholder = "Search customers and team",
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 8.dp),
                    )
                    // Selected chips; tapping one unselects it.
                    if (state.selected.isNotEmpty()) {
                        // The horizontal scroll keeps all selected chips on one line, however many
                        // there are.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Removing a chip calls the same toggle as tapping the row, so it
                            // unselects that person.
                            state.selected.forEach { p ->
                                AqPersonChip(
                                    name = p.name,
                                    onRemove = { vm.toggle(p) },
                                    avatarUrl = p.avatarUrl,
                                    seed = p.id,
                                )
                            }
                        }
                    }
                    // Customers / Team filter chips with their counts.
                    val chipItems = listOf(
                        AqChipItem("customers", "Customers", state.customers.size),
                        AqChipItem("staff", "Team", state.staff.size),
                    )
                    // The tab counts are the sizes of the lists held in state right now, so they
                    // change as the search or paging changes those lists.
                    AqFilterChips(
                        items = chipItems,
                        selected = state.tab,
                        onSelect = vm::setTab,
                        modifier = Modifier.padding(top = 6.dp, bottom = 8.dp),
                    )

                    // Loading, error, empty and list states of the current tab.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 48.dp),
                    ) {
                        // Each placeholder needs an empty list. While a tab reloads with items
                        // already shown, those items stay visible rather than turning into a
                        // skeleton or an error.
                        when {
                            // The skeleton shows while the current tab or the whole screen is
                            // loading.
                            list.isEmpty() && (loading || state.loading) -> item("skeleton") { ComposableSingletonsGroupMemberAddScreenKt.skeleton(this) }
                            // A tab error takes precedence over the plain empty message and offers
                            // retry.
                            list.isEmpty() && listError != null -> item("error") {
                                AqEmptyState(
                                    illustration = AqIllustration.Offline,
                                    title = "Couldn't load",
                                    body = listError,
                                    modifier = Modifier.padding(top = 40.dp),
                                    actionLabel = "Retry",
                                    onAction = { vm.retry() },
                                )
                            }
                            // The wording depends on whether a search is active and on the tab.
                            // The "Clear search" action resets the query to empty.
                            list.isEmpty() -> item("empty") {
                                AqEmptyState(
                                    illustration = if (trimmedQuery.isNotEmpty()) AqIllustration.EmptySearch else AqIllustration.EmptyGroups,
                                    title = if (trimmedQuery.isNotEmpty()) "No matches" else
                                        if (state.tab == "staff") "No team to add" else "No one to add",
                                    body = if (trimmedQuery.isNotEmpty()) "Check the spelling and try again." else
                                        if (state.tab == "staff") "Your team members will show here."
                                        else "Customers who haven't joined a group show here.",
                                    modifier = Modifier.padding(top = 40.dp),
                                    actionLabel = if (trimmedQuery.isNotEmpty()) "Clear search" else null,
                                    onAction = { vm.setQuery("") },
                                )
                            }
                            else -> {
                                // Stable keys let rows keep their identity when the list is
                                // filtered or grows with paging.
                                items(list, key = { it.key }) { p ->
                                    val inGroup = state.isMember(p)
                                    // A person counts as selected only if both id and kind match,
                                    // so a customer and a team member with the same id stay
                                    // separate.
                                    GroupMemberAddRow(
                                        pick = p,
                                        inGroup = inGroup,
                                        selected = state.selected.any { it.id == p.id && it.kind == p.kind },
                                        onClick = {
                                            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                            vm.toggle(p)
                                        },
                                        modifier = Modifier,
                                    )
                                }
                                // Trailing "More" item pages in further customers.
                                if (state.tab == "customers" && state.customersMore) {
                                    // The paging footer exists only on the Customers tab and only
                                    // while customersMore is true.
                                    item("more") {
                                        when {
                                            // A running load wins over a past error, so the
                                            // spinner replaces the retry text as soon as loading
                                            // starts again.
                                            state.customersLoading -> Row(
                                                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                                horizontalArrangement = Arrangement.Center,
                                            ) { AqSpinner(diameter = 18.dp) }
                                            // Retry and More make the same call. reset = false
                                            // appends the next page instead of reloading from the
                                            // start.
                                            state.customersError != null -> TextButton(
                                                onClick = { vm.loadCustomers(reset = false) },
                                                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                            ) { Text("Couldn't load more — tap to retry", style = AqType.rowSubtitle, color = Aq.accent) }
                                            else -> TextButton(
                                                onClick = { vm.loadCustomers(reset = false) },
                                                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                            ) { Text("More", style = aqBodyBold, color = Aq.accent) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Snackbar pinned to the bottom, above the navigation bar.
        AqSnackbarHost(
            hostState = hostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
        )
    }
}

/** Add-sheet row: avatar + name (verified seal) + subtitle ("Already in the group" when a member),
 *  dimmed and not clickable when already-in / blocked. */
@Composable
internal fun GroupMemberAddRow(
    pick: GroupMemberPick,
    inGroup: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // A row is disabled both for current members and for blocked people. That one flag drives the
    // click state, the dimming and the online dot.
    val disabled = inGroup || pick.blocked
    // The bottom padding comes before the card, so the gap between rows lies outside the card and
    // outside the click area. The graphicsLayer comes last, so its alpha fades the row's content
    // rather than the card drawn earlier.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .aqCard(AqShapes.card)
            .clickable(
                enabled = !disabled,
                role = androidx.compose.ui.semantics.Role.Checkbox,
                onClickLabel = if (selected) "Unselect ${pick.name}" else "Select ${pick.name}",
                onClick = onClick,
            )
            .heightIn(min = 64.dp) // row min-height
            .padding(horizontal = 14.dp, vertical = 9.dp)
            .graphicsLayer { this.alpha = if (disabled) 0.55f else 1f },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The online dot is hidden on disabled rows. The guest look is used only when a guest has
        // no avatar URL.
        AqAvatar(
            url = pick.avatarUrl,
            name = pick.name,
            seed = pick.id,
            size = 46.dp,
            online = pick.online && !disabled,
            isGuest = pick.guest && pick.avatarUrl == null,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank name shows as "Guest". The name takes the width left over and ends in an
                // ellipsis, so the verified seal after it always fits.
                Text(pick.name.ifBlank { "Guest" }, style = AqType.rowTitleStrong, color = Aq.text, maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (pick.verified) {
                    Spacer(Modifier.width(4.dp))
                    GroupInfoVerifiedSeal(size = 15.dp)
                }
            }
            // Membership replaces the person's own subtitle and uses the accent colour to stand
            // out.
            Text(
                text = if (inGroup) "Already in the group" else pick.subtitle,
                style = AqType.rowSubtitle,
                color = if (inGroup) Aq.accentText else Aq.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Checked when selected or already in the group.
        AqCheckCircle(selected || inGroup)
    }
}
