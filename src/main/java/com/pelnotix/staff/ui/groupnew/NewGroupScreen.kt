/*
 * Runs a two-step group-creation screen backed by two view models: NewGroupViewModel holds the
 * step, form fields, error, creating flag and created id, and ParticipantPickerViewModel holds the
 * search and selection. The root composable collects both states and shows the people step while
 * step is 1, otherwise the details step. The picker's selected list flows into the details step,
 * its summary and the create call. Every form edit goes back through a view-model setter, and a
 * positive created id makes the screen clear it and open the group through ChatNav.
 */
package com.pelnotix.staff.ui.groupnew

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.pelnotix.staff.getApp
import com.pelnotix.staff.data.GroupPrivacy
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPresetCard
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqPrivacyLine
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.ui.theme.aqShadow

/**
 * "New group" - a two-step flow:
 *   1. PEOPLE  - multi-select participants with the shared picker
 *   2. DETAILS - photo avatar tile, name + description, a 3-card privacy preset, join-approval + history
 *      toggles, the resulting-privacy line, and a footer summary.
 * Cancel/back from the people step leaves the screen. Once the group is created it is opened.
 */
@Composable
fun NewGroupScreen(chatNav: ChatNav) {
    val nav = chatNav
    val ctx = LocalContext.current
    val vm: NewGroupViewModel = viewModel()
    val peopleVm: ParticipantPickerViewModel = viewModel()
    // Both states are collected with the lifecycle, so the screen recomposes on every emitted
    // state and stops collecting while stopped.
    val s by vm.state.collectAsStateWithLifecycle()
    val peopleS by peopleVm.state.collectAsStateWithLifecycle()

    // Route the shared picker's toasts to an Android toast.
    LaunchedEffect(Unit) { peopleVm.toasts.collect { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() } }
    // Open the new group once it has been created.
    LaunchedEffect(s.createdId) {
        // Keyed on createdId, the effect reruns each time the id changes, and the value is read
        // once into a local for the check below.
        val createdId = s.createdId
        // Only a positive id triggers this; consumeCreated is called before navigating, and the
        // second argument is passed as 0L as it stands.
        if (createdId > 0L) { vm.consumeCreated(); nav.openGroup(createdId, 0L) }
    }

    // Android back from the details step returns to people.
    BackHandler(enabled = s.step == 2 && !s.creating) { vm.setStep(1) }

    // Any step value other than 1 falls through to the details step.
    if (s.step == 1) {
        // onNext moves to step 2 whether or not anyone is selected, which is how the "Skip" label
        // works.
        NewGroupPeopleStep(peopleS, onCancel = { nav.back() }, onNext = { vm.setStep(2) }, vmPeople = peopleVm)
    } else {
        // The trailing lambda is the top bar's back action; it ignores taps while creating,
        // matching the BackHandler condition above.
        NewGroupDetailsStep(s, peopleS.selected, vm) { if (!s.creating) vm.setStep(1) }
    }
}

/** Step 1 - pick who goes into the group. Wraps the shared ParticipantPicker under a top bar. */
@Composable
private fun NewGroupPeopleStep(
    s: ParticipantPickerState,
    onCancel: () -> Unit,
    onNext: () -> Unit,
    vmPeople: ParticipantPickerViewModel,
) {
    // The top bar and the picker share this column, and the picker takes the remaining height.
    Column(Modifier.fillMaxSize().background(Aq.sand)) {
        // The subtitle counts the selection against the picker's limit, e.g. 2 chosen reads "2 of
        // <limit> selected"; the button label switches between Skip and Next, but both call
        // onNext.
        AqTopBar(
            title = "New group",
            onBack = onCancel,
            subtitle = if (s.selected.isEmpty()) "Add people, or skip and invite them later"
            else "${s.selected.size} of ${s.limit} selected",
            actions = {
                AqPrimaryButton(if (s.selected.isEmpty()) "Skip" else "Next", onNext, compact = true)
                Spacer(Modifier.width(10.dp))
            },
        )
        // Every picker event is forwarded to the picker view model by method reference, so this
        // step keeps no state of its own.
        ParticipantPicker(
            state = s,
            onQuery = vmPeople::setQuery,
            onTab = vmPeople::setTab,
            onToggle = vmPeople::toggle,
            onRemove = vmPeople::remove,
            onLoadMore = vmPeople::loadMoreCustomers,
            onRetry = vmPeople::retry,
            modifier = Modifier.weight(1f).padding(top = 4.dp),
        )
    }
}

/** The privacy presets: key, title, one-line description. */
private val NEW_GROUP_PRESETS = listOf(
    NewGroupPresetText("group", "Group", "Everyone sees members and can send"),
    NewGroupPresetText("private", "Private group", "Members are hidden from each other; everyone can send"),
    NewGroupPresetText("channel", "Channel", "Members are hidden; only admins can send"),
)

/**
 * Step 2 - photo, name, description, privacy preset, join approval and history toggles, a resulting-privacy
 * line and a "Create group" footer kept above the keyboard. The form scrolls on small screens.
 */
@Composable
private fun NewGroupDetailsStep(
    s: NewGroupState,
    people: List<Participant>,
    vm: NewGroupViewModel,
    onBack: () -> Unit,
) {
    // The context is used both for the user lookup and for the fallback toast when no picker can
    // be launched.
    val ctx = LocalContext.current
    // Native photo picker - no READ_MEDIA_* permission needed.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.setPhoto(uri.toString())
    }
    // The signed-in user may be null; only its name is used, in the footer summary.
    val me = ctx.getApp().store.user

    // The outer column splits into a scrolling form and a footer box, so the Create button stays
    // outside the scroll.
    Column(Modifier.fillMaxSize().background(Aq.sand)) {
        AqTopBar("New group", subtitle = "Name, photo and privacy", onBack = onBack)
        // weight(1f) gives the form all height left after the top bar and footer; the scroll
        // modifier comes before the horizontal padding.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            // ---- Photo avatar tile - tap to pick. ----
            NewGroupPhotoTile(s.photoUri, s.preset, onClick = {
                // No photo picker on the phone -> a clear toast, not a crash.
                try { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                catch (e: Exception) { Toast.makeText(ctx, "No photo picker on this phone.", Toast.LENGTH_SHORT).show() }
            }, Modifier.align(Alignment.CenterHorizontally))
            // The Remove button appears only once a photo is set; otherwise a 16dp spacer keeps
            // roughly the same gap above the name field.
            if (s.photoUri != null) {
                AqGhostButton("Remove photo", { vm.setPhoto(null) }, Modifier.align(Alignment.CenterHorizontally),
                    tint = Aq.muted)
            } else {
                Spacer(Modifier.height(16.dp))
            }

            // nameError from state is shown under the field, and input is capped at
            // NEW_GROUP_NAME_MAX.
            AqTextField(s.name, vm::setName, label = "Group name",
                placeholder = "For example: Website project", error = s.nameError,
                maxLength = NEW_GROUP_NAME_MAX)
            Spacer(Modifier.height(14.dp))
            AqTextField(s.description, vm::setDescription, label = "Description (optional)",
                placeholder = "What is this group for?",
                maxLength = NEW_GROUP_DESCRIPTION_MAX, singleLine = false, minLines = 2)

            // ---- PRIVACY preset cards. ----
            AqSectionHeader("Privacy", topPadding = 4.dp)
            // The preset keys are compared as plain strings here, in the privacy line below and in
            // the photo tile.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                NEW_GROUP_PRESETS.forEach { p ->
                    AqPresetCard(p.key, p.title, p.description,
                        selected = s.preset == p.key, onClick = { vm.setPreset(p.key) })
                }
            }
            // The label takes "is group" and "who can send": "group" gives (true, "all"),
            // "private" gives (false, "all"), "channel" gives (false, "admins").
            val stamp = GroupPrivacy.labelFor(s.preset == "group", if (s.preset == "channel") "admins" else "all")
            Spacer(Modifier.height(12.dp))
            // The same two flags, preset is "group" and preset is "channel", drive the privacy
            // line's look alongside the stamp text.
            AqPrivacyLine(stamp, s.preset == "group", s.preset == "channel",
                Modifier.align(Alignment.CenterHorizontally), compact = true)

            // ---- JOIN APPROVAL + HISTORY toggles. ----
            Spacer(Modifier.height(12.dp))
            // Both toggles sit in one card with a 1dp divider between them.
            Column(Modifier.fillMaxWidth().aqCard().padding(horizontal = 16.dp, vertical = 4.dp)) {
                AqSwitchRow("Approve new members", s.joinApproval, vm::setJoinApproval,
                    subtitle = "People who open the invite link wait until an admin lets them in")
                Box(Modifier.fillMaxWidth().height(1.dp).background(Aq.divider))
                // The subtitle text follows the current historyVisible value, so it changes as the
                // switch flips.
                AqSwitchRow("New members see past messages", s.historyVisible, vm::setHistoryVisible,
                    subtitle = if (s.historyVisible) "They can scroll back through the chat"
                        else "They only see messages from the moment they join")
            }

            // ---- Footer summary. ----
            Spacer(Modifier.height(16.dp))
            // people is the picker's current selection, and me may be null when no user is stored.
            NewGroupPeopleSummary(people, me?.name)
            // A creation error, if any, is shown as a danger notice under the summary.
            s.error?.let { Spacer(Modifier.height(12.dp)); AqNotice(it, danger = true) }
            Spacer(Modifier.height(24.dp))
        }
        // navigationBarsPadding and then imePadding lift the footer above the system bar and the
        // keyboard.
        Box(
            Modifier.fillMaxWidth().background(Aq.sand)
                .navigationBarsPadding().imePadding()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
        ) {
            // The button is enabled only when the name has a non-space character, shows loading
            // while creating, and passes the selected people to create.
            AqPrimaryButton("Create group", { vm.create(people) }, Modifier.fillMaxWidth(),
                enabled = s.name.isNotBlank(), loading = s.creating)
        }
    }
}

/** A 92dp photo tile with a small "+"/edit badge bottom-right. */
@Composable
private fun NewGroupPhotoTile(photo: String?, preset: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The 92dp outer box is 8dp larger than the 84dp tile, leaving room at the bottom-right for
    // the badge.
    val tile = 92.dp
    val d = 84.dp
    val shape = RoundedCornerShape(24.dp)
    // The tile is anchored top-left so the badge, aligned bottom-end and offset 2dp further out,
    // overlaps its corner.
    Box(modifier.size(tile), contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.size(d).aqShadow(AqElevation.E2, shape).clip(shape)
                .background(Aq.bubbleOwnBrush)
                .clickable(
                    onClickLabel = if (photo == null) "Add a group photo" else "Change the group photo",
                    role = Role.Button, onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The photo is kept as a string in state and parsed back to a Uri for coil.
            if (photo != null) {
                // coil loads the picked uri directly.
                AsyncImage(model = Uri.parse(photo), contentDescription = "Group photo",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // With no photo, a channel preset shows a megaphone and the other presets a
                // camera.
                Icon(if (preset == "channel") AqIcons3.megaphone else AqIcons3.camera, contentDescription = null,
                    modifier = Modifier.size(32.dp), tint = Aq.onBubbleOwn)
            }
        }
        Box(
            Modifier.align(Alignment.BottomEnd).offset(x = 2.dp, y = 2.dp).size(32.dp)
                .aqShadow(AqElevation.E2, CircleShape).clip(CircleShape)
                .background(Aq.surface).border(1.dp, Aq.border, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows plus before a photo is chosen and edit after.
            Icon(if (photo == null) AqIcons3.plus else AqIcons3.edit, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = Aq.accentText)
        }
    }
}

/**
 * Footer row: a small overlapping avatar stack for up to 3 people and a label
 * ("Name, Name +2 · You are admin" or "Only you for now · you are the admin").
 */
@Composable
private fun NewGroupPeopleSummary(people: List<Participant>, me: String?) {
    // Spacing derives from pad: 4dp horizontal and 6dp vertical padding, and a 12dp gap after the
    // avatars.
    val pad = 8.dp
    Row(
        Modifier.fillMaxWidth().clip(AqShapes.card).padding(horizontal = pad / 2, vertical = pad * 3 / 4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (people.isNotEmpty()) {
            // Up to 3 stacked avatars; the sand ring keeps overlaps legible.
            val showAvatars = if (people.size > 3) people.subList(0, 3) else people
            val overlap = 22.dp
            val tile = 34.dp
            Box(
                Modifier.width(((showAvatars.size - 1) * overlap.value + tile.value).dp).height(tile + 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Each avatar is shifted 22dp right of the one before and drawn after it, so later
                // avatars sit on top, each in a 38dp sand circle with 2dp padding.
                showAvatars.forEachIndexed { i, p ->
                    Box(
                        Modifier.offset(x = overlap * i).size(tile + 4.dp).clip(CircleShape).background(Aq.sand).padding(2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The guest style is asked for only when the person is a guest and has no
                        // avatar URL.
                        AqAvatar(p.avatarUrl, p.name, p.id, tile, isGuest = p.guest && p.avatarUrl == null)
                    }
                }
            }
            Spacer(Modifier.width(pad * 3 / 2))
        }
        // Each of the first three names becomes its first word, e.g. " Ana Lee " gives "Ana"; a
        // name that trims to empty falls back to the raw name.
        val firstNames = people.take(3).joinToString(", ") { it.name.trim().substringBefore(' ').ifEmpty { it.name } }
        // Only people past the third are counted, e.g. 5 people give " +2".
        val overflow = if (people.size > 3) " +${people.size - 3}" else ""
        // With 5 people the label reads "5 participants · A, B, C +2 · You are admin"; with none,
        // a null or blank me gives "you are the admin".
        val label = when {
            people.isEmpty() -> "Only you for now · ${if (me.isNullOrBlank()) "you are the admin" else "$me is the admin"}. Add people later, or share the invite link."
            people.size == 1 -> "1 participant · $firstNames$overflow · You are admin"
            else -> "${people.size} participants · $firstNames$overflow · You are admin"
        }
        // weight(1f) lets the label take the width left after the avatars, wrapping to at most 3
        // lines before the ellipsis.
        Text(
            label,
            Modifier.weight(1f),
            color = Aq.muted,
            style = AqType.callout,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
