/*
 * Renders and edits one group's privacy settings on top of a GroupPrivacyViewModel that is bound
 * to the group id and exposes a state flow plus toast and saved event flows. The screen picks one
 * of four views from that state: a gone tombstone, a load error with retry, a skeleton while no
 * draft exists, or the editable body. The body forwards preset taps and single-flag switch changes
 * to the view model, which owns the draft, the dirty and saving flags and the reveal confirmation.
 * The screen itself only keeps the Discard dialog flag, and a completed save navigates back on its
 * own.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.GroupPrivacy
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqIllustrationImage
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPresetCard
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqPrivacyLine
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqSkeletonList
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType

/**
 * The group privacy screen.
 *
 * Shows a list of presets plus a custom-settings note, the individual
 * settings and an explainer. Saving is offered both in the top bar and in
 * the body; the back arrow and the system back are intercepted with a
 * Discard dialog while there are unsaved edits.
 */
@Composable
fun GroupPrivacyScreen(groupId: Long, onBack: () -> Unit) {
    // The key includes the group id, so each group gets its own view model instance in the current
    // store instead of reusing one bound to another group.
    val vm = viewModel<GroupPrivacyViewModel>(key = "group-privacy-$groupId")
    // Keyed on groupId, so bind runs once per group id rather than on every recomposition.
    LaunchedEffect(groupId) { vm.bind(groupId) }
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    var showDiscard by remember { mutableStateOf(false) }

    // Messages from the view model, shown as snackbars.
    LaunchedEffect(vm) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so messages appear
        // one after another in the order they are collected.
        vm.toasts.collect { message -> snackbarHostState.showSnackbar(message) }
    }
    // A successful save leaves the screen.
    LaunchedEffect(vm) { vm.saved.collect { onBack() } }

    // Both flags are required: a viewer with a dirty draft, or an editor with no changes, leaves
    // without the dialog.
    val dirtyAndEditable = state.dirty && state.editable
    // When disabled, system back falls through to the default handling; when enabled, it only
    // opens the dialog and never navigates itself.
    BackHandler(enabled = dirtyAndEditable) { showDiscard = true }

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            // The back arrow repeats the dirty-and-editable test of the BackHandler, so the arrow
            // and system back behave alike; the subtitle stays empty while the group is null.
            AqTopBar(
                title = "Privacy",
                subtitle = state.group?.name,
                onBack = { if (state.dirty && state.editable) showDiscard = true else onBack() },
                actions = {
                    // The Save action only exists for editors with a real
                    // edit in progress — a read-only viewer has nothing to
                    // save.
                    if (state.editable && state.dirty) {
                        // Uses the same vm::save as the body bar, so both buttons start the same
                        // save; loading follows state.saving while it runs.
                        AqPrimaryButton(
                            "Save",
                            onClick = vm::save,
                            modifier = Modifier.padding(end = 8.dp),
                            loading = state.saving,
                            compact = true,
                        )
                    }
                },
            )
            // Copied into a local so the when branch can smart-cast it to non-null and pass it as
            // the reason.
            val gone = state.gone
            when {
                // The tombstone wins over a cached draft and over errors.
                gone != null -> GroupInfoGoneState(
                    reason = gone,
                    name = "",
                    onBack = onBack,
                )
                // Error surfaces only while nothing is rendered.
                state.draft == null && state.error != null -> GroupInfoErrorState(
                    message = state.error!!,
                    onRetry = vm::load,
                    title = "Could not load the privacy settings",
                )
                // With no draft, no tombstone and no error, the load counts as still running and
                // five placeholder rows are shown.
                state.draft == null -> AqSkeletonList(rows = 5, rowHeight = 40.dp)
                else -> GroupPrivacyBody(
                    privacy = state.draft!!,
                    editable = state.editable,
                    saving = state.saving,
                    dirty = state.dirty,
                    onPreset = vm::setPreset,
                    onChange = vm::change,
                    onSave = vm::save,
                )
            }
        }
        // Placed in the outer Box after the Column so it draws above the content, pinned to the
        // bottom above the navigation bar.
        AqSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
        )
    }

    // Driven entirely by view-model state: the dialog stays up until cancelReveal or confirmReveal
    // changes revealAsk, and the screen keeps no copy of it.
    if (state.revealAsk) {
        AqDialog(
            onDismiss = vm::cancelReveal,
            title = "Show every member's name?",
            body = "Everyone's name becomes visible to all members, including on earlier messages.",
            confirmLabel = "Show names",
            onConfirm = vm::confirmReveal,
        )
    }
    // Confirm hides the dialog first, then calls vm.discard before onBack leaves; dismiss only
    // hides it and keeps the edits.
    if (showDiscard) {
        AqDialog(
            onDismiss = { showDiscard = false },
            title = "Discard changes?",
            body = "Your privacy changes are not saved yet.",
            confirmLabel = "Discard",
            destructive = true,
            onConfirm = {
                showDiscard = false
                vm.discard()
                onBack()
            },
        )
    }
}

/**
 * Lays the form out as one LazyColumn: hero, preset cards, optional custom note, settings card,
 * explainer, then either the read-only notice or the save bar. All flags arrive as plain values,
 * so it holds no state of its own.
 */
@Composable
private fun GroupPrivacyBody(
    privacy: GroupPrivacy,
    editable: Boolean,
    saving: Boolean,
    dirty: Boolean,
    onPreset: (String) -> Unit,
    onChange: (GroupPrivacyChange) -> Unit,
    onSave: () -> Unit,
) {
    // Inputs are only enabled for an editor while no save is running.
    val canEdit = editable && !saving
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 48.dp),
    ) {
        // Every item has a fixed string key, so adding or removing the custom note, or swapping
        // the last item, does not shift the identity of the others.
        item(key = "hero") { GroupPrivacyHero(privacy) }
        item(key = "presets-h") { GroupPrivacySectionHeader("Preset") }
        // One card per id in GroupInfoPresets.ORDER, keyed as "preset-" plus the id, so the ids in
        // ORDER must be unique.
        items(GroupInfoPresets.ORDER, key = { "preset-$it" }) { preset ->
            GroupPrivacyPresetRow(
                preset = preset,
                privacy = privacy,
                onPreset = onPreset,
                enabled = canEdit,
            )
        }
        // Shown only when the draft's preset is exactly the string "custom"; any other value shows
        // no note.
        if (privacy.preset == "custom") {
            item(key = "custom") { GroupCustomPresetNote() }
        }
        item(key = "settings-h") { GroupPrivacySectionHeader("Settings") }
        // All five switches live in this single lazy item rather than in one item each.
        item(key = "settings") {
            GroupPrivacySettings(
                privacy = privacy,
                onChange = onChange,
                enabled = canEdit,
            )
        }
        item(key = "explain") { GroupPrivacyExplainer() }
        // A read-only viewer gets the notice; an editor gets the save bar.
        if (!editable) {
            item(key = "readonly") { GroupPrivacyReadOnlyNote() }
        } else {
            // The branch tests editable, not canEdit, so during a save an editor keeps the save
            // bar in its loading state instead of getting the read-only notice.
            item(key = "save") {
                GroupPrivacySaveBar(onSave = onSave, dirty = dirty, saving = saving)
            }
        }
    }
}

/** The current preset's picture and name, with its one-line privacy label. */
@Composable
private fun GroupPrivacyHero(privacy: GroupPrivacy) {
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Picture and title are both looked up from the same preset string, so they always
        // describe the same preset.
        AqIllustrationImage(groupInfoPresetIllustration(privacy.preset), width = 160.dp, height = 120.dp)
        Spacer(Modifier.height(8.dp))
        Text(GroupInfoPresets.title(privacy.preset), color = Aq.text, style = AqType.headline)
        Spacer(Modifier.height(4.dp))
        // The line takes the members-visible and admins-only flags alongside the label text.
        AqPrivacyLine(privacy.label, privacy.membersVisible, privacy.adminsOnly)
    }
}

/**
 * The 4 dp side padding matches the explainer text's start and end padding, so headers and caption
 * line up.
 */
@Composable
private fun GroupPrivacySectionHeader(title: String) = AqSectionHeader(title, horizontalPadding = 4.dp)

/** One selectable preset; a tap picks it unless editing is off. */
@Composable
private fun GroupPrivacyPresetRow(preset: String, privacy: GroupPrivacy, onPreset: (String) -> Unit, enabled: Boolean) {
    // The card is never disabled itself: with editing off a tap still reaches onClick but is
    // dropped there, and the selection only follows the draft's preset.
    AqPresetCard(
        preset, GroupInfoPresets.title(preset), GroupInfoPresets.description(preset),
        selected = privacy.preset == preset,
        onClick = { if (enabled) onPreset(preset) },
        modifier = Modifier.padding(bottom = 10.dp),
    )
}

@Composable
private fun LazyItemScope.GroupCustomPresetNote() = ComposableSingletonsGroupPrivacyScreenKt.customPresetNote(this)

/** The five settings behind the presets, each a switch that changes one flag. */
@Composable
private fun GroupPrivacySettings(privacy: GroupPrivacy, onChange: (GroupPrivacyChange) -> Unit, enabled: Boolean) {
    AqCard(horizontalPadding = 0.dp, verticalPadding = 4.dp) {
        // Each switch sends a GroupPrivacyChange that names only the field it controls, passing
        // the new switch position as the value.
        AqSwitchRow("Members see each other", privacy.membersVisible, { onChange(GroupPrivacyChange(membersVisible = it)) },
            subtitle = "Customers see who else is in the group", enabled = enabled, horizontalPadding = 12.dp)
        GroupInfoDivider()
        // This switch maps to a send policy string rather than a boolean: on sends sendPolicy
        // "admins", off sends "all", while the shown position reads privacy.adminsOnly.
        AqSwitchRow("Only admins can send", privacy.adminsOnly,
            { onChange(GroupPrivacyChange(sendPolicy = if (it) "admins" else "all")) },
            subtitle = "Members read and react", enabled = enabled, horizontalPadding = 12.dp)
        GroupInfoDivider()
        AqSwitchRow("Approve new members", privacy.joinApproval, { onChange(GroupPrivacyChange(joinApproval = it)) },
            subtitle = "People who open the invite link wait for an admin", enabled = enabled, horizontalPadding = 12.dp)
        GroupInfoDivider()
        // The subtitle follows the current value, so its text flips together with the switch.
        AqSwitchRow("Invite link", privacy.inviteEnabled, { onChange(GroupPrivacyChange(inviteEnabled = it)) },
            subtitle = if (privacy.inviteEnabled) "The link works" else "Nobody can join with the link",
            enabled = enabled, horizontalPadding = 12.dp)
        GroupInfoDivider()
        AqSwitchRow("New members see past messages", privacy.historyVisible, { onChange(GroupPrivacyChange(historyVisible = it)) },
            subtitle = if (privacy.historyVisible) "They can scroll back through the chat"
                else "They only see messages from the moment they join",
            enabled = enabled, horizontalPadding = 12.dp)
    }
}

@Composable
private fun GroupPrivacyExplainer() {
    // The wording describes the confirmation that state.revealAsk drives in GroupPrivacyScreen.
    Text(
        "Showing hidden members asks first: their names then become visible to everyone, on earlier messages too.",
        color = Aq.textMuted, style = AqType.caption,
        modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp),
    )
}

@Composable
private fun GroupPrivacyReadOnlyNote() {
    // Shown instead of the save bar when the viewer cannot edit; the switches and preset taps are
    // also off then through canEdit.
    AqNotice("Only group admins can change the privacy.", Modifier.padding(top = 14.dp))
}

/** The body's Save button: enabled once something changed. */
@Composable
private fun GroupPrivacySaveBar(onSave: () -> Unit, dirty: Boolean, saving: Boolean) {
    // Enabled depends only on dirty, and saving only sets loading; unlike the top-bar Save, which
    // is hidden until dirty, this button is always present for editors.
    AqPrimaryButton(
        "Save", onClick = onSave, modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        enabled = dirty, loading = saving,
    )
}
