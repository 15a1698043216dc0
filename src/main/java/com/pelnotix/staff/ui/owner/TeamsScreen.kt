/*
 * Shows the owner's list of teams from TeamsViewModel state and lets the owner create a new team
 * in a dialog. TeamsScreen loads once on entry, refreshes on pull, and picks a loading, error,
 * empty or list view from the state. TeamCreateDialog checks the name locally and passes name and
 * colour up to model.create. The success callback closes the dialog and navigates to the new
 * team's id. Each team is drawn by TeamListCard, which uses TeamAvatarStack to overlap member
 * avatars.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.CustomerGroup
import com.pelnotix.staff.data.Team
import com.pelnotix.staff.data.TeamMember
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.hexColor
import com.pelnotix.staff.ui.common.ratingText
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqErrorState
import com.pelnotix.staff.ui.theme.AqFab
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqLoadingState
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType

/**
 * "Teams" — owner list of teams with pull-to-refresh and a create dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamsScreen(
    onBack: () -> Unit,
    onOpenTeam: (Long) -> Unit,
    model: TeamsViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Kept in plain remember rather than the view model, so an open dialog is lost on a
    // configuration change.
    var showCreate by remember { mutableStateOf(false) }
    val view = LocalView.current

    // With a Unit key this runs each time the screen enters composition, including on return from
    // a team's detail screen, not only on the first visit.
    LaunchedEffect(Unit) { model.load() }
    // Clears any create error left from an earlier failed attempt, so a newly opened dialog never
    // starts with a stale message.
    val openCreate: () -> Unit = { model.clearCreateError(); showCreate = true }

    Column(Modifier.fillMaxSize().background(Aq.sand)) {
        // The subtitle is dropped while the list is empty, because the empty state already says
        // there are no teams.
        AqTopBar(
            "Teams",
            onBack = onBack,
            actions = { AqIconButton(AqIcons3.plus, "New team", onClick = openCreate) },
            subtitle = if (state.teams.isEmpty()) null else ownerPlural(state.teams.size, "team"),
        )
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { AqHaptics.tap(view); model.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Order matters here. Loading and error take the whole area only when no teams are
                // held. If a refresh fails with three teams already loaded, the list stays on
                // screen instead of an error page.
                when {
                    state.loading && state.teams.isEmpty() ->
                        AqLoadingState("teams", Modifier.padding(top = 80.dp))
                    state.error != null && state.teams.isEmpty() ->
                        AqErrorState(state.error!!, onRetry = model::load, modifier = Modifier.padding(top = 60.dp))
                    state.teams.isEmpty() ->
                        AqEmptyState(
                            AqIcons3.orgMembers,
                            "No teams yet",
                            "Group customers and media into teams. Each team gets its own members and customer set.",
                            "Create team",
                            onAction = openCreate,
                            modifier = Modifier.padding(top = 60.dp),
                        )
                    else -> LazyColumn(contentPadding = PaddingValues(bottom = 80.dp)) {
                        // Keying by id keeps each card's identity when a refresh reorders teams.
                        // The list's 80dp bottom padding stops the FAB from covering the last
                        // card.
                        items(state.teams, key = { it.id }) { team ->
                            TeamListCard(
                                team,
                                onClick = { onOpenTeam(team.id) },
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                            )
                        }
                    }
                }
            }
            // The FAB appears only beside a non-empty list, since the empty state has its own
            // "Create team" button and the top-bar plus is always there.
            if (state.teams.isNotEmpty()) {
                AqFab(
                    AqIcons3.plus,
                    "New team",
                    onClick = openCreate,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                    contentDescription = "New team",
                )
            }
        }
    }

    // On success the create callback gets the new id, closes the dialog and opens that team. On
    // failure the dialog stays open and the view model's createError is shown inside it.
    if (showCreate) {
        TeamCreateDialog(
            creating = state.creating,
            externalError = state.createError,
            onCreate = { name, color -> model.create(name, color) { id -> showCreate = false; onOpenTeam(id) } },
            onDismiss = { showCreate = false },
        )
    }
}

@Composable
private fun TeamCreateDialog(
    creating: Boolean,
    externalError: String?,
    onCreate: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // These fields are remembered inside the dialog, which leaves composition when showCreate is
    // false. Each opening therefore starts with an empty name and the first swatch.
    var name by remember { mutableStateOf("") }
    var color by remember { mutableStateOf(CustomerGroup.SWATCHES[0]) }
    var localError by remember { mutableStateOf<String?>(null) }
    // Dismiss and confirm are both ignored while a create is in flight. This blocks a second tap
    // from sending a duplicate request and keeps the dialog from closing mid-request.
    AqDialog(
        onDismiss = { if (!creating) onDismiss() },
        title = "New team",
        confirmLabel = "Create",
        onConfirm = {
            if (!creating) {
                val trimmed = name.trim()
                // The length check runs on the trimmed name. " A " trims to "A" with length 1 and
                // is rejected, while "HR" passes and is sent without its spaces.
                if (trimmed.length < 2) localError = "Enter a team name." else {
                    localError = null
                    onCreate(trimmed, color)
                }
            }
        },
        busy = creating,
    ) {
        // maxLength 60 caps what can be typed, so only the lower bound needs checking on confirm.
        OwnerTextField(
            name,
            { name = it },
            "Team name",
            placeholder = "For example Sales or Support.",
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Done,
            maxLength = 60,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "Colour",
            style = AqType.fieldLabel,
            color = Aq.muted,
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
        )
        OwnerSwatchPicker(color) { color = it }
        (localError ?: externalError)?.let {
            // A local validation message takes priority over the view model's error, and nothing
            // is drawn when both are null.
            Spacer(Modifier.height(8.dp))
            Text(it, style = AqType.rowSubtitle, color = Aq.dangerText)
        }
    }
}

@Composable
internal fun TeamListCard(
    team: Team,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The team's stored colour string is turned into a Compose colour. It is used at 16% alpha for
    // the ring and solid for the 14dp centre dot.
    val tint = hexColor(team.color)
    AqCard(modifier = modifier, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(tint.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) { Box(Modifier.size(14.dp).background(tint, CircleShape)) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(team.name, style = AqType.headline, color = Aq.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    if (team.members.isEmpty()) "No members yet" else ownerPlural(team.members.size, "member"),
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                )
            }
            // The stack is skipped for teams with no members. With zero members, TeamAvatarStack
            // would compute a 10dp width for an empty box.
            if (team.members.isNotEmpty()) {
                TeamAvatarStack(team.members)
                Spacer(Modifier.width(6.dp))
            }
            Icon(AqIcons3.chevron, null, tint = Aq.textMuted, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.height(12.dp))
        OwnerDivider()
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OwnerMiniStat("Customers", team.customersCount.toString(), Modifier.weight(1f))
            OwnerStatDivider()
            OwnerMiniStat("Open chats", team.openChats.toString(), Modifier.weight(1f))
            OwnerStatDivider()
            // With one or more ratings, the label is the pluralised review count and the value is
            // the formatted average. With none, it shows "Rating" and a dash rather than an
            // average of nothing.
            OwnerMiniStat(
                if (team.ratingCount > 0) ownerPlural(team.ratingCount, "review") else "Rating",
                if (team.ratingCount > 0) ratingText(team.ratingAvg) else "–",
                Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun TeamAvatarStack(members: List<TeamMember>) {
    // At most four avatars are drawn, and the rest are counted into a "+N" badge.
    val shown = members.take(4)
    val extra = members.size - shown.size
    val stepDp = 22
    val total = shown.size + if (extra > 0) 1 else 0
    // Each 32dp circle starts 22dp after the previous one, so neighbours overlap by 10dp. For 6
    // members: shown 4, extra 2, total 5, width 32 + 22×4 = 120dp. For 3 members: total 3, width
    // 76dp.
    val widthDp = 32 + stepDp * (total - 1)
    Box(Modifier.width(widthDp.dp).height(32.dp), contentAlignment = Alignment.TopStart) {
        // Box stacks its children in order, so each later avatar is drawn over the one to its
        // left.
        shown.forEachIndexed { index, member ->
            Box(
                modifier = Modifier
                    .offset(x = (index * stepDp).dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Aq.surface2)
                    .padding(2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // A 28dp avatar inside the 2dp padding of a 32dp circle leaves a surface-coloured
                // ring that separates overlapping faces.
                AqAvatar(member.avatarUrl, member.name, member.id, size = 28.dp)
            }
        }
        if (extra > 0) {
            // "+N" badge ringed in the surface tint like the avatars.
            Box(
                modifier = Modifier
                    .offset(x = (shown.size * stepDp).dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Aq.surface2)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(Aq.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                // extra counts only the members beyond the four drawn. With 9 members this reads
                // "+5".
                Text("+$extra", style = AqType.badgeSmall, color = Aq.accentText, maxLines = 1)
            }
        }
    }
}
