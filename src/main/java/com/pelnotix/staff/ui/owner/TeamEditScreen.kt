/*
 * Builds the screen for creating or editing a team: load, save and delete status comes from the
 * TeamEditViewModel state flow, while the editable name, colour and member ids are read and
 * written directly as view-model properties. The screen hands teamId to the view model once per
 * id. While loading or on error it shows skeleton cards or a retryable error. Once loaded it shows
 * the name and colour editor, the team's numbers, a searchable member checklist, a delete section
 * and a sticky save bar. TeamMemberPickRow draws each staff entry as a tappable checkbox tile
 * whose tap toggles that id in the view model.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.ui.common.NameWithBadge
import com.pelnotix.staff.ui.common.hexColor
import com.pelnotix.staff.ui.common.ratingText
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqCheckCircle
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqGlass

/** Create / edit a team, its colour and members. */
@Composable
fun TeamEditScreen(teamId: Long? = null, onBack: () -> Unit, vm: TeamEditViewModel = viewModel()) {
    // Collected with collectAsStateWithLifecycle, so collection pauses when the lifecycle drops
    // below its active state instead of running in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // The search text uses rememberSaveable, so it survives rotation and process recreation;
    // showDelete uses plain remember, so the confirm dialog closes on recreation.
    var query by rememberSaveable { mutableStateOf("") }
    var showDelete by remember { mutableStateOf(false) }
    // Keyed on teamId, so bind runs again only when the id changes, not on every recomposition.
    LaunchedEffect(teamId) { vm.bind(teamId) }
    // An existing team's title follows the name as it is typed and falls back to "Team" while the
    // field is blank.
    val title = if (teamId == null) "New team" else vm.name.ifBlank { "Team" }

    Column(Modifier.fillMaxSize().background(Aq.sand).imePadding()) {
        // The member-count subtitle is hidden while loading or errored and otherwise reads, for
        // example, ownerPlural(3, "member") followed by " selected".
        AqTopBar(
            title = title,
            onBack = onBack,
            subtitle = if (state.loading || state.error != null) null
                else ownerPlural(vm.memberIds.size, "member") + " selected",
        )

        when {
            state.loading || state.error != null -> Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 8.dp),
            ) {
                val err = state.error
                // Loading takes precedence over an error, so while loading is true the skeletons
                // show even if an earlier error is still set.
                if (err != null && !state.loading) {
                    OwnerErrorState("Could not load the team", err, { vm.load() },
                        modifier = Modifier.padding(top = 32.dp))
                } else {
                    OwnerCardSkeleton(height = 190.dp)
                    OwnerCardSkeleton(height = 84.dp)
                    OwnerCardSkeleton(height = 260.dp)
                }
            }
            else -> {
                val team = state.team
                // The query is trimmed and lowercased, and an empty result keeps every row; for
                // example "  Ann " becomes "ann" and matches a name "Joanna" or an email "ann@…"
                // as a substring.
                val need = query.trim().lowercase()
                val shown = state.staff.filter {
                    need.isEmpty() || it.user.name.lowercase().contains(need) || it.user.email.lowercase().contains(need)
                }
                Column(
                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 16.dp, top = 6.dp),
                ) {
                    AqCard(verticalPadding = 16.dp) {
                        // The name field passes maxLength 60 and the Done IME action; edits go
                        // straight into vm.name.
                        OwnerTextField(vm.name, { vm.name = it }, "Team name",
                            capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done, maxLength = 60)
                        Spacer(Modifier.height(14.dp))
                        // Live colour preview pill
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Colour", style = AqType.fieldLabel, color = Aq.muted, modifier = Modifier.padding(start = 4.dp).weight(1f))
                            // The preview pill uses the chosen colour at 14% alpha behind a
                            // full-colour dot, labelled with the trimmed name or "Team" when
                            // empty.
                            Row(
                                Modifier.clip(AqShapes.pill).background(hexColor(vm.color).copy(alpha = 0.14f))
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(Modifier.size(8.dp).background(hexColor(vm.color), CircleShape))
                                Spacer(Modifier.width(6.dp))
                                Text(vm.name.trim().ifEmpty { "Team" }, style = AqType.tag, color = Aq.text,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        OwnerSwatchPicker(selected = vm.color, onSelect = { vm.color = it })
                    }
                    // The Numbers card appears only when state.team is non-null.
                    team?.let { t ->
                        AqSectionHeader("Numbers")
                        AqCard(verticalPadding = 12.dp) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OwnerMiniStat("Customers", t.customersCount.toString(), Modifier.weight(1f))
                                OwnerStatDivider()
                                OwnerMiniStat("Open chats", t.openChats.toString(), Modifier.weight(1f))
                                OwnerStatDivider()
                                // With zero ratings the label is "Rating" and the value a dash, so
                                // no average is shown; with 3 ratings the label is ownerPlural(3,
                                // "review") and the value is ratingText of the average.
                                OwnerMiniStat(
                                    label = if (t.ratingCount > 0) ownerPlural(t.ratingCount, "review") else "Rating",
                                    value = if (t.ratingCount > 0) ratingText(t.ratingAvg) else "–",
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                    AqSectionHeader("Members · ${vm.memberIds.size}")
                    // The search field is shown only when there are more than six staff rows.
                    if (state.staff.size > 6) {
                        // Typed input is cut to its first 60 characters before it is stored.
                        AqSearchField(query, { query = it.take(60) }, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), placeholder = "Search staff")
                        Spacer(Modifier.height(4.dp))
                    }
                    when {
                        // This branch must come before the empty-filter branch; otherwise a team
                        // with no staff would show "Nobody matches" for an empty query.
                        state.staff.isEmpty() -> AqCard(verticalPadding = 16.dp) {
                            OwnerEmptyState(Icons.Outlined.Groups, "No staff yet", "Invite staff first, then assign teams here.")
                        }
                        shown.isEmpty() -> AqCard(verticalPadding = 16.dp) {
                            Text("Nobody matches “${query.trim()}”.", style = AqType.callout, color = Aq.muted)
                        }
                        else -> AqCard(verticalPadding = 4.dp) {
                            shown.forEachIndexed { i, row ->
                                key(row.id) {
                                    ownerCascade(i) {
                                        // Selection is derived from vm.memberIds on every
                                        // recomposition, so the row keeps no selection state of
                                        // its own.
                                        TeamMemberPickRow(row, row.id in vm.memberIds) { vm.toggleMember(row.id) }
                                    }
                                }
                            }
                        }
                    }
                    // The delete section exists only when editing an existing team.
                    if (teamId != null) {
                        AqSectionHeader("Danger zone")
                        AqCard(verticalPadding = 16.dp) {
                            Text(
                                buildString {
                                    append("Staff accounts are not deleted, only the team.")
                                    // Missing team numbers count as 0; for example 4 customers and
                                    // 2 open chats give n = 6 and the sentence " Its " +
                                    // ownerPlural(6, "customer") + " will be unassigned."
                                    val n = (state.team?.customersCount ?: 0) + (state.team?.openChats ?: 0)
                                    if (n > 0) append(" Its ").append(ownerPlural(n, "customer")).append(" will be unassigned.")
                                },
                                style = AqType.callout, color = Aq.muted,
                            )
                            Spacer(Modifier.height(8.dp))
                            AqPrimaryButton(text = "Delete team", onClick = { showDelete = true },
                                modifier = Modifier.fillMaxWidth(), danger = true)
                        }
                    }
                }
                // Sticky save bar over a glass bottom edge.
                Column(
                    Modifier.fillMaxWidth().aqGlass(topBorder = true).navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // A save error is shown as a danger notice directly above the save button.
                    state.saveError?.let {
                        AqNotice(it, danger = true)
                        Spacer(Modifier.height(8.dp))
                    }
                    // The button is disabled for a blank name or while a delete is running, and
                    // shows its loading state while saving; save receives onBack as its callback.
                    AqPrimaryButton(
                        text = if (teamId == null) "Create team" else "Save team",
                        onClick = { vm.save(onBack) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = vm.name.isNotBlank() && !state.deleting,
                        loading = state.saving,
                    )
                }
            }
        }
    }

    // The dialog is composed after the main column, so it sits on top of it; busy reflects
    // deleting, and the callback passed to delete both closes the dialog and navigates back.
    if (showDelete) {
        OwnerConfirmDialog(
            title = "Delete this team?",
            message = "Staff accounts are not deleted, only the team.",
            confirmLabel = "Delete",
            destructive = true,
            busy = state.deleting,
            onConfirm = { vm.delete { showDelete = false; onBack() } },
            onDismiss = { showDelete = false },
        )
    }
}

// === Members multi-select ===

@Composable
internal fun TeamMemberPickRow(row: StaffRow, selected: Boolean, onPick: () -> Unit) {
    // The whole tile is one clickable target with the Checkbox role and the user's name as its
    // click label, so accessibility services announce it as a named checkbox.
    val u = row.user
    val view = LocalView.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp)
            .clip(AqShapes.tile)
            .clickable(role = Role.Checkbox, onClickLabel = u.name) {
                // The haptic tap fires before onPick, so the feedback happens even if the toggle
                // triggers a recomposition.
                AqHaptics.tap(view); onPick()
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The online indicator is shown only when the user is online and the staff row is active.
        AqAvatar(url = u.avatarUrl, name = u.name, seed = u.id, size = 46.dp,
            online = u.online && row.isActive)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NameWithBadge(u.name, verified = u.verified, fontSize = 15.5.sp,
                    weight = FontWeight.SemiBold, size = 15.dp, modifier = Modifier.weight(1f))
                // Owners get an extra warning-toned "Owner" tag after the name.
                if (u.isOwner) { Spacer(Modifier.width(6.dp)); AqTag("Owner", tone = AqTone.Warning) }
            }
            Text(u.email, style = AqType.rowSubtitle, color = Aq.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        // The check circle only mirrors the selected flag passed in by the caller.
        AqCheckCircle(selected = selected)
    }
}
