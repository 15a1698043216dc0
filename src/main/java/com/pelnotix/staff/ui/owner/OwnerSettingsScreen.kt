/*
 * Builds the owner's settings screen in Compose: skeleton cards or a retryable error while the
 * view model has no draft, then a scrolling form, a sticky save bar and a discard dialog. Most
 * form controls read one field of the draft and write back through the view model, mostly with
 * edit and a copy of the draft, or with setStarter, removeStarter, addStarter and setDay for list
 * entries. Messages under fields come from the view model's fieldErrors map, looked up by a field
 * key. Each working-hours day row keeps its own picker state and opens an hour and minute dialog
 * built from OwnerTimeCell grids. While hasChanges is true, both the top-bar back and the system
 * back raise a confirm dialog instead of leaving.
 */
package com.pelnotix.staff.ui.owner

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.aqGlass
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.pelnotix.staff.data.DayHours
import com.pelnotix.staff.data.OwnerSettings
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqListRow
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqSegment
import com.pelnotix.staff.ui.theme.AqSegmentedControl
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.thread.CallIcons
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.heightIn
import com.pelnotix.staff.ui.theme.AqSwitch
import com.pelnotix.staff.ui.theme.AqFilterChip
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqDialog
import java.util.Locale

/** Timezone ids the owner settings offer. */
internal val OWNER_TIMEZONES = listOf(
    "Asia/Karachi", "Asia/Dubai", "Europe/London", "America/New_York", "UTC",
)

/** Human labels for the sound tone keys. */
private val OWNER_TONE_LABELS = mapOf(
    "chime" to "Chime", "pop" to "Pop", "drop" to "Drop", "ding" to "Ding",
)

/**
 * Owner settings screen: top bar, the editable settings draft (or its loading
 * and error states), a save bar and a discard-confirm dialog.
 */
@Composable
fun OwnerSettingsScreen(
    onBack: () -> Unit,
    model: OwnerSettingsViewModel = viewModel(),
    onOpenSubscription: () -> Unit = {},
) {
    // Read from the view model on every recomposition; a null draft means there is nothing to edit
    // yet, so the layout below shows loading or error content and leaves out both the form and the
    // save bar.
    val draft = model.draft
    // Evaluated once per recomposition and shared by the back handler, the back lambda, the
    // top-bar subtitle and the save button, so all of them agree on whether the draft is dirty.
    val hasChanges = model.hasChanges()
    // Local UI state: it survives recomposition but not leaving the composition, and it is the
    // only switch for the discard dialog at the end of this function.
    var confirmDiscard by remember { mutableStateOf(false) }
    // Remembered so the collector below and AqSnackbarHost use the same host instance across
    // recompositions.
    val snackbarHost = remember { SnackbarHostState() }

    // Show the view model's one-off toasts as snackbars.
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so collect handles
        // messages one at a time in arrival order; keyed on Unit, the effect keeps collecting for
        // as long as this screen stays composed.
        model.toasts.collect { message -> snackbarHost.showSnackbar(message) }
    }

    // Dirty screens confirm before a system back — never discard silently.
    BackHandler(hasChanges) { confirmDiscard = true }

    // Back steers straight away with no local edits; a dirty draft confirms first.
    val back = {
        if (hasChanges) confirmDiscard = true else onBack()
    }

    // imePadding lifts the whole column, the sticky save bar included, above the on-screen
    // keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Aq.sand)
            .imePadding(),
    ) {
        // The subtitle doubles as the dirty indicator and changes as soon as hasChanges flips.
        AqTopBar(
            title = "Settings",
            onBack = back,
            subtitle = if (hasChanges) "Unsaved changes" else "Business, chat and groups",
        )

        // weight(1f) gives this box all the height left after the top bar and, when present, the
        // save bar, so the save bar stays pinned at the bottom while only the content inside
        // scrolls.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (draft == null) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(top = 8.dp),
                ) {
                    // Copied into a local so the null check below can smart-cast it.
                    val loadError = model.loadError
                    // An error that is still set while loading is true yields skeletons rather
                    // than the error, so a retry in progress shows placeholders instead of the
                    // stale message.
                    if (loadError != null && !model.loading) {
                        OwnerErrorState(
                            title = "Could not load the settings",
                            message = loadError,
                            onRetry = { model.load() },
                            modifier = Modifier.padding(top = 32.dp),
                        )
                    } else {
                        // Placeholder cards while the settings load.
                        OwnerCardSkeleton(230.dp)
                        OwnerCardSkeleton(150.dp)
                        OwnerCardSkeleton(280.dp)
                    }
                }
            } else {
                // The form is composed only once a draft exists, so it receives the non-null draft
                // directly instead of reading model.draft again.
                OwnerSettingsForm(model, draft, onOpenSubscription)
            }
            // Placed last inside the Box so it draws over the form, aligned to the bottom of the
            // content area rather than of the whole screen.
            AqSnackbarHost(
                hostState = snackbarHost,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
            )
        }

        // Sticky save bar — only once a draft exists to save.
        if (draft != null) {
            // The top border marks off the bar from the scrolling content, and
            // navigationBarsPadding keeps the button clear of the system navigation bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .aqGlass(topBorder = true)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // Local copy for the smart cast; a save error appears as a danger notice directly
                // above the button.
                val saveError = model.saveError
                if (saveError != null) {
                    AqNotice(saveError, danger = true)
                    Spacer(Modifier.height(8.dp))
                }
                // Enabled only with unsaved changes; the label and the icon switch on the same
                // flag, and the spinner follows model.saving.
                AqPrimaryButton(
                    text = if (hasChanges) "Save changes" else "No changes",
                    onClick = { model.save() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = hasChanges,
                    loading = model.saving,
                    icon = if (hasChanges) AqIcons3.check else null,
                )
            }
        }
    }

    // Confirming clears the flag, calls discard and only then calls onBack, so the draft is
    // discarded before the screen is left; dismissing only hides the dialog and keeps the edits.
    if (confirmDiscard) {
        OwnerConfirmDialog(
            title = "Discard changes?",
            message = "You changed some settings but did not save them.",
            confirmLabel = "Discard",
            onConfirm = {
                confirmDiscard = false
                model.discard()
                onBack()
            },
            onDismiss = { confirmDiscard = false },
            destructive = true,
        )
    }
}

/**
 * Workspace settings: welcome / away messages, notification tone, working
 * hours, reviews.
 */


@Composable
private fun OwnerSettingsForm(
    vm: OwnerSettingsViewModel,
    draft: OwnerSettingsDraft,
    onOpenSubscription: () -> Unit,
) {
    // Read once here so the haptic callbacks below can list the view as a remember key.
    val view = LocalView.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 4.dp, bottom = 24.dp),
    ) {
        // --- Staff subscription ---------------------------------------------
        AqSectionHeader("Staff")
        // The click lambda is remembered against view and onOpenSubscription, so it is rebuilt
        // only when one of them changes; it plays a haptic tap before navigating.
        AqCard(verticalPadding = 16.dp) {
            AqListRow(
                icon = AqIcons3.calendar,
                title = "Staff subscription",
                subtitle = "Optional fee your staff pay you. You approve every payment.",
                onClick = remember(view, onOpenSubscription) {
                    { AqHaptics.tap(view); onOpenSubscription() }
                },
            )
        }

        // --- Identity & messages ------------------------------------------
        AqSectionHeader("Business and messages")
        AqCard(verticalPadding = 16.dp) {
            // Each edit lambda is remembered per vm so the field gets the same callback instance
            // across recompositions; its error is read from fieldErrors under business_name.
            OwnerTextField(
                value = draft.businessName,
                onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(businessName = v) } } },
                label = "Business name",
                error = vm.fieldErrors["business_name"],
                maxLength = 80,
                leadingIcon = AqIcons3.home,
            )
            Spacer(Modifier.height(14.dp))
            // The placeholders named in the hint are stored as plain typed text; this field does
            // not expand them.
            OwnerTextField(
                value = draft.defaultWelcome,
                onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(defaultWelcome = v) } } },
                label = "Default welcome message",
                singleLine = false,
                minLines = 3,
                maxLines = 6,
                error = vm.fieldErrors["default_welcome"],
                hint = "Shown to new guests. You can use {customer_name}, {staff_name} and {business}.",
                maxLength = 1000,
            )
            Spacer(Modifier.height(14.dp))
            OwnerTextField(
                value = draft.awayMessage,
                onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(awayMessage = v) } } },
                label = "Away message",
                singleLine = false,
                minLines = 2,
                maxLines = 5,
                error = vm.fieldErrors["away_message"],
                hint = "Sent when nobody is online or it is outside working hours.",
                maxLength = 1000,
            )
        }

        // --- Default starters ----------------------------------------------
        AqSectionHeader("Default starters")
        AqCard(verticalPadding = 16.dp) {
            Text(
                text = "Quick buttons new guests can tap. Up to 6, 40 characters each.",
                style = AqType.rowSubtitle,
                color = Aq.muted,
            )
            Spacer(Modifier.height(10.dp))
            // Rows are composed by position without key(), so after removing starter 2 the row
            // that showed the third starter now shows it at index 1; callbacks are keyed on index,
            // so each row always writes to the slot it displays.
            draft.starters.forEachIndexed { index, starter ->
                Row(
                    Modifier.padding(bottom = 10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // maxLength 40 matches the limit stated in the card's help text.
                    OwnerTextField(
                        value = starter,
                        onValueChange = remember(vm, index) { { v: String -> vm.setStarter(index, v) } },
                        label = "Starter ${index + 1}",
                        modifier = Modifier.weight(1f),
                        maxLength = 40,
                    )
                    Spacer(Modifier.width(4.dp))
                    // Removal is immediate, with a haptic tap and no confirm; it changes only the
                    // draft until the owner saves.
                    AqIconButton(
                        icon = AqIcons3.trash,
                        contentDescription = "Remove starter ${index + 1}",
                        tint = Aq.muted,
                        onClick = remember(view, vm, index) {
                            { AqHaptics.tap(view); vm.removeStarter(index) }
                        },
                        modifier = Modifier.padding(bottom = 2.dp),
                    )
                }
            }
            // The whole-array message, or else the first per-item one, shows under the list.
            (vm.fieldErrors["default_starters"]
                ?: vm.fieldErrors.entries.firstOrNull { it.key.startsWith("default_starters") }?.value)
                ?.let {
                    // For example, with no default_starters key but an entry under a longer key
                    // that begins with default_starters, that entry's message is shown; if several
                    // such keys exist, the first one the map yields wins.
                    Text(
                        it,
                        style = AqType.rowSubtitle,
                        color = Aq.dangerText,
                    )
                    Spacer(Modifier.height(6.dp))
                }
            // Six is the cap stated in the help text; at six starters the add button disappears,
            // and this button is the only call to addStarter here.
            if (draft.starters.size < 6) {
                val onAddStarter = remember(vm) { { vm.addStarter() } }
                AqGhostButton("Add a starter", onAddStarter, icon = AqIcons3.plus)
            }
        }

        // --- Working hours --------------------------------------------------
        AqSectionHeader("Working hours")
        AqCard(verticalPadding = 16.dp) {
            // Turning this off clears no day; it only stops the rows below from flagging invalid
            // ranges and dims their labels.
            OwnerSwitchRow(
                icon = AqIcons3.clock,
                title = "Use working hours",
                checked = draft.hoursEnabled,
                onCheckedChange = remember(vm) { { z2: Boolean -> vm.edit { it.copy(hoursEnabled = z2) } } },
                subtitle = "Outside these hours guests get the away message.",
            )
            Spacer(Modifier.height(8.dp))
            // Free text, cut to 64 characters inside the edit so longer pastes never reach the
            // draft; problems are reported only through the hours.timezone error.
            OwnerTextField(
                value = draft.timezone,
                onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(timezone = v.take(64)) } } },
                label = "Time zone",
                leadingIcon = AqIcons3.globe,
                error = vm.fieldErrors["hours.timezone"],
            )
            Spacer(Modifier.height(10.dp))
            // Quick on/off chips for each day.
            OwnerChipRow(spacing = 0.dp) {
                // Each chip flips only the on flag of a copy of that day and keeps its times as
                // they are, unlike the row switch, which also fills blank times; a label such as
                // "Monday" shows as "Mon".
                draft.days.forEachIndexed { index, hours ->
                    AqFilterChip(
                        OwnerSettings.DAY_LABELS.getOrElse(index) { hours.key }.take(3),
                        hours.on,
                        { vm.setDay(index, hours.copy(on = !hours.on)) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            OwnerDivider()
            // The chips and these rows both index into draft.days, so one index always addresses
            // the same day in setDay.
            draft.days.forEachIndexed { index, hours ->
                // A day that is on but closes at or before it opens.
                val invalid = draft.hoursEnabled && hours.on &&
                    hours.close.compareTo(hours.open) <= 0
                // invalid compares the strings, which matches clock order only for zero-padded
                // HH:mm: 09:00 to 17:00 compares positive and passes, while 22:00 to 02:00 or two
                // equal times fail, and the check is skipped while hours are off or the day is
                // off.
                OwnerHoursDayRow(
                    label = OwnerSettings.DAY_LABELS.getOrElse(index) { hours.key }.take(3),
                    hours = hours,
                    invalid = invalid,
                    active = draft.hoursEnabled,
                    onChange = remember(vm, index) { { d: DayHours -> vm.setDay(index, d) } },
                )
            }
            // A hours error from fieldErrors shows once, below all days, apart from each row's own
            // local check.
            vm.fieldErrors["hours"]?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, style = AqType.rowSubtitle, color = Aq.dangerText)
            }
        }

        // --- Message sound --------------------------------------------------
        AqSectionHeader("Message sound")
        AqCard(verticalPadding = 16.dp) {
            Text(
                text = "Default tone for staff phones and the web inbox.",
                style = AqType.rowSubtitle,
                color = Aq.muted,
            )
            Spacer(Modifier.height(10.dp))
            // Segments come from Store.TONES; a tone with no entry in OWNER_TONE_LABELS shows its
            // raw key as the label.
            AqSegmentedControl(
                segments = Store.TONES.map { tone -> AqSegment(tone, OWNER_TONE_LABELS[tone] ?: tone) },
                selected = draft.tone,
                onSelect = remember(vm) { { t: String -> vm.edit { it.copy(tone = t) } } },
            )
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Volume",
                    style = AqType.rowTitle,
                    color = Aq.text,
                    modifier = Modifier.weight(1f),
                )
                // Volume is a 0 to 1 float shown as a rounded percentage: 0.374 becomes 37.4 and
                // then 37%.
                Text(
                    "${(draft.volume * 100).roundToInt()}%",
                    style = AqType.calloutStrong,
                    color = Aq.accentText,
                )
            }
            // Each drag step writes to the draft through edit, so the percentage above follows the
            // thumb live.
            Slider(
                value = draft.volume,
                onValueChange = remember(vm) { { f1: Float -> vm.edit { it.copy(volume = f1) } } },
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(
                    thumbColor = Aq.accent,
                    activeTrackColor = Aq.accent,
                    inactiveTrackColor = if (Aq.isDark) Aq.surfaceRaised else Aq.surfaceSunken,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // --- Chat features --------------------------------------------------
        AqSectionHeader("Customer chat")
        AqCard(verticalPadding = 16.dp) {
            OwnerSwitchRow(
                icon = AqIcons3.image,
                title = "Allow photos",
                checked = draft.allowImages,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(allowImages = z) } } },
                subtitle = "Customers can send pictures.",
            )
            // The 46dp indent is the same start offset the helper texts in the cards below use.
            OwnerDivider(indent = 46.dp)
            OwnerSwitchRow(
                icon = AqIcons3.mic,
                title = "Allow voice notes",
                checked = draft.allowVoice,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(allowVoice = z) } } },
                subtitle = "Customers can record short voice messages.",
            )
            OwnerDivider(indent = 46.dp)
            OwnerSwitchRow(
                icon = AqIcons3.file,
                title = "Allow documents",
                checked = draft.allowFiles,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(allowFiles = z) } } },
                subtitle = "Customers can send PDF, Word, Excel, PowerPoint, text, CSV and ZIP files. Staff always can.",
            )
            OwnerDivider(indent = 46.dp)
            OwnerSwitchRow(
                icon = AqIcons3.userPlus,
                title = "Ask guests to save their chat",
                checked = draft.signupPrompt,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(signupPrompt = z) } } },
                subtitle = "Shows a sign-up prompt after a few messages.",
            )
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Input is reduced to digits and then cut to two characters, so typing or pasting
                // 1a23 stores 12; the 1 to 25 range in the hint is not checked in this screen, and
                // any error for it shows from max_image_mb.
                OwnerTextField(
                    value = draft.maxImageMb,
                    onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(maxImageMb = v.filter(Char::isDigit).take(2)) } } },
                    label = "Largest photo (MB)",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                    hint = "1 to 25",
                    error = vm.fieldErrors["max_image_mb"],
                )
                // Same digit filter and two-character cut as the photo limit; the largest
                // two-digit value, 99, is above the hinted 50, so range errors come only from
                // max_file_mb.
                OwnerTextField(
                    value = draft.maxFileMb,
                    onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(maxFileMb = v.filter(Char::isDigit).take(2)) } } },
                    label = "Largest file (MB)",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                    hint = "1 to 50",
                    error = vm.fieldErrors["max_file_mb"],
                )
            }
            Spacer(Modifier.height(12.dp))
            // Three digits leave room for 600, the top of the hinted range; ImeAction.Done sets
            // the keyboard action key to Done on this last field of the card.
            OwnerTextField(
                value = draft.maxVoiceSeconds,
                onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(maxVoiceSeconds = v.filter(Char::isDigit).take(3)) } } },
                label = "Longest voice note (seconds)",
                keyboardType = KeyboardType.Number,
                error = vm.fieldErrors["max_voice_seconds"],
                hint = "From 5 to 600.",
                imeAction = ImeAction.Done,
            )
        }

        // --- Group chats ----------------------------------------------------
        AqSectionHeader("Group chats")
        AqCard(verticalPadding = 16.dp) {
            OwnerSwitchRow(
                icon = AqIcons3.users,
                title = "Group chats",
                checked = draft.groupsEnabled,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(groupsEnabled = z) } } },
                subtitle = "Staff can create groups with customers and other staff, and customers can join by invite link.",
            )
            // The notice depends only on the draft value, so it changes the moment the switch
            // flips, before anything is saved.
            if (!draft.groupsEnabled) {
                Spacer(Modifier.height(8.dp))
                AqNotice(
                    "Turned off: nobody can create new groups and invite links stop working. Existing groups keep working.",
                )
            } else {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Staff cannot start groups or see other staff until you switch it on per person (Can create groups & see other staff).",
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                    modifier = Modifier.padding(start = 46.dp),
                )
            }
        }

        // --- Calls ----------------------------------------------------------
        AqSectionHeader("Calls")
        AqCard(verticalPadding = 16.dp) {
            OwnerSwitchRow(
                icon = CallIcons.phone,
                title = "Voice and video calls",
                checked = draft.callsEnabled,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(callsEnabled = z) } } },
                subtitle = "Customers and staff can call each other from the chat.",
            )
            // As with groups, the notice follows the unsaved draft value rather than the saved
            // setting.
            if (!draft.callsEnabled) {
                Spacer(Modifier.height(8.dp))
                AqNotice("Turned off: nobody can start a call. Messages keep working.")
            } else {
                Spacer(Modifier.height(4.dp))
                Text(
                    "You can turn calls off for one person in their staff profile (Can make and receive calls).",
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                    modifier = Modifier.padding(start = 46.dp),
                )
            }
        }

        // --- Customer notifications ------------------------------------------
        AqSectionHeader("Customer notifications")
        AqCard(verticalPadding = 16.dp) {
            OwnerSwitchRow(
                icon = AqIcons3.bell,
                title = "Require app install and notifications",
                checked = draft.requireInstallPush,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(requireInstallPush = z) } } },
                subtitle = "After entering their name, customers add the chat to their home screen and allow notifications before they can send a message.",
            )
            Spacer(Modifier.height(4.dp))
            // The helper text swaps with the switch state instead of hiding, so either choice
            // explains its effect.
            Text(
                if (draft.requireInstallPush)
                    "On iPhone, customers chat from the Home Screen app. Browsers that cannot install apps or show notifications are let through."
                else
                    "Turned off: customers can chat right away; they are only asked once to allow notifications.",
                style = AqType.rowSubtitle,
                color = Aq.muted,
                modifier = Modifier.padding(start = 46.dp),
            )
        }

        // --- Reviews & links ------------------------------------------------
        AqSectionHeader("Reviews and links")
        AqCard(verticalPadding = 16.dp) {
            OwnerSwitchRow(
                icon = AqIcons3.star,
                title = "Customer reviews",
                checked = draft.reviewsEnabled,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(reviewsEnabled = z) } } },
                subtitle = "Customers can rate their staff member after a chat.",
            )
            Spacer(Modifier.height(14.dp))
            // Three digits cover the 0 to 365 range; clearing the field stores an empty string,
            // since the filter keeps it as is.
            OwnerTextField(
                value = draft.slugCooldownDays,
                onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(slugCooldownDays = v.filter(Char::isDigit).take(3)) } } },
                label = "Days between link name changes",
                keyboardType = KeyboardType.Number,
                error = vm.fieldErrors["slug_cooldown_days"],
                hint = "From 0 to 365. 0 means staff can change it any time. The owner is never limited.",
                imeAction = ImeAction.Done,
            )
        }

        // --- Staff app ------------------------------------------------------
        AqSectionHeader("Staff app")
        // The card holds only the single switch built by StaffAppSection.
        AqCard(verticalPadding = 16.dp) { StaffAppSection(vm, draft) }
    }
}

// Hours row for a single day: its label, its on/off switch, the open and close
// time buttons or a closed notice, the warning when the times are invalid, and
// the time pickers.

@Composable
private fun OwnerHoursDayRow(label: String, hours: DayHours, invalid: Boolean, active: Boolean, onChange: (DayHours) -> Unit) {
    // 0 = no dialog, 1 = open time, 2 = close time.
    val picker = remember { mutableStateOf(0) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 48dp width lines the switches up across days; active changes only the
            // label colour.
            Text(text = label, color = if (active) Aq.text else Aq.muted, style = AqType.rowTitleStrong, modifier = Modifier.width(48.dp))
            // Goes through toggleDayOn, so switching on a day with blank times starts it at 09:00
            // to 17:00.
            AqSwitch(checked = hours.on, onCheckedChange = { toggleDayOn(onChange, hours, it) })
            Spacer(modifier = Modifier.weight(1f))
            if (hours.on) {
                // The open-time button always passes false; only the close-time button passes
                // invalid, so the danger styling marks the close time.
                OwnerTimeButton(label = hours.open, openClick = false, onClick = { setPicker(picker, 1) })
                Text(text = "  to  ", color = Aq.muted, style = AqType.callout)
                OwnerTimeButton(label = hours.close, openClick = invalid, onClick = { setPicker(picker, 2) })
            } else {
                Text(text = "Closed", color = Aq.textMuted, style = AqType.callout)
            }
        }
        // Shown under the day in addition to the close button's danger border.
        if (invalid) {
            Text(
                text = "Closing time must be after opening time.",
                style = AqType.rowSubtitle,
                color = Aq.dangerText,
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }
        OwnerDivider()
    }
    // picker holds one value, so at most one dialog is up; each dialog is composed only while its
    // value is set, so its remembered hour and minute are read fresh from the day every time it
    // opens.
    if (picker.value == 1) {
        OwnerTimeDialog("Opens at", hours.open, { pickOpenTime(onChange, hours, picker, it) }) { setPicker(picker, 0) }
    }
    if (picker.value == 2) {
        OwnerTimeDialog("Closes at", hours.close, { pickCloseTime(onChange, hours, picker, it) }) { setPicker(picker, 0) }
    }
}

/** Day switch: blank times get 09:00 and 17:00, so a day switched on starts with a valid range. */
private fun toggleDayOn(onChange: (DayHours) -> Unit, hours: DayHours, on: Boolean) =
    onChange(hours.copy(on = on, open = hours.open.ifBlank { "09:00" }, close = hours.close.ifBlank { "17:00" }))

/** Opens the open (1) or close (2) time dialog, or closes both (0). */
private fun setPicker(picker: MutableState<Int>, which: Int) {
    picker.value = which
}

/**
 * Writes the chosen time into a copy of the day captured when the row was composed, then sets
 * picker to 0, which removes the dialog from composition.
 */
private fun pickOpenTime(onChange: (DayHours) -> Unit, hours: DayHours, picker: MutableState<Int>, time: String) {
    onChange(hours.copy(open = time))
    picker.value = 0
}

/**
 * Same as pickOpenTime for the close time; a close earlier than the open is accepted and then
 * flagged by the row's invalid check.
 */
private fun pickCloseTime(onChange: (DayHours) -> Unit, hours: DayHours, picker: MutableState<Int>, time: String) {
    onChange(hours.copy(close = time))
    picker.value = 0
}

/** "Staff app" card: whether anyone with the link can download the staff app. */
@Composable
private fun StaffAppSection(vm: OwnerSettingsViewModel, draft: OwnerSettingsDraft) {
    OwnerSwitchRow(
        icon = AqIcons3.download,
        title = "Public app install page",
        checked = draft.publicInstallPage,
        onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(publicInstallPage = z) } } },
        subtitle = "Anyone with the link can download the staff app. Off: only signed-in people can.",
    )
}

/**
 * Rounded time button that opens a picker; when openClick is true, its border and text take
 * Aq.danger and Aq.dangerText.
 */
@Composable
private fun OwnerTimeButton(label: String, openClick: Boolean, onClick: () -> Unit) {
    // onClickLabel gives accessibility services an action label that includes the current time,
    // such as Change time 09:00.
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(AqShapes.buttonSmall)
            .background(if (Aq.isDark) Aq.surfaceRaised else Aq.surfaceSunken)
            .border(1.dp, if (openClick) Aq.danger else Aq.border, AqShapes.buttonSmall)
            .clickable(
                role = Role.Button,
                onClickLabel = "Change time $label",
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (openClick) Aq.dangerText else Aq.text,
            style = AqType.calloutStrong,
        )
    }
}

/**
 * Grid cell of the time dialog, internal so other files in the module can use it; Role.RadioButton
 * presents the cells as a single-choice group.
 */
@Composable
internal fun OwnerTimeCell(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val view = LocalView.current
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(AqShapes.buttonSmall)
            .background(
                when {
                    // The selected branch comes first, so selection takes precedence over the dark
                    // or light background.
                    selected -> Aq.accent
                    Aq.isDark -> Aq.surfaceRaised
                    else -> Aq.surfaceSunken
                },
            )
            .clickable(role = Role.RadioButton, onClickLabel = label) {
                // Haptic feedback only when the selection actually changes.
                if (!selected) AqHaptics.tick(view)
                // onClick also runs for the cell that is already selected, which just sets the
                // same value again.
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) Aq.onAccent else Aq.text,
            style = if (selected) AqType.calloutStrong else AqType.callout)
    }
}

// Hour and minute picker that starts from an "HH:mm" string and reports the chosen time.
@Composable
private fun OwnerTimeDialog(title: String, initialValue: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // split(":") on "09:30" gives ["09", "30"]; a blank or malformed value falls back per part, so
    // "" yields hour 9 and minute 0, and "25:70" is clamped to 23:59.
    val hm = initialValue.split(":")
    // remember has no key, so a new initialValue while the dialog is open is ignored; it is read
    // again only when the dialog is composed anew.
    var hour by remember { mutableStateOf((hm.getOrNull(0)?.toIntOrNull() ?: 9).coerceIn(0, 23)) }
    var minute by remember { mutableStateOf((hm.getOrNull(1)?.toIntOrNull() ?: 0).coerceIn(0, 59)) }
    // Recomputed on each recomposition so the dialog title shows the pending time as cells are
    // tapped; Locale.US keeps the digits ASCII whatever the device locale.
    val preview = String.format(Locale.US, "%02d:%02d", hour, minute)
    // Confirm passes the formatted time to onPick; the callers close the dialog themselves by
    // resetting picker to 0.
    AqDialog(
        onDismiss = onDismiss,
        title = "$title  $preview",
        confirmLabel = "Set",
        onConfirm = { onPick(String.format(Locale.US, "%02d:%02d", hour, minute)) },
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Hour", color = Aq.muted, style = AqType.fieldLabel)
            Spacer(Modifier.height(6.dp))
            (0..23).toList().chunked(6).forEach { row ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 24 hours, chunked by six, give four rows of six equal-width cells.
                    row.forEach { h ->
                        OwnerTimeCell(
                            label = String.format(Locale.US, "%02d", h),
                            selected = hour == h,
                            onClick = { hour = h },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("Minute", color = Aq.muted, style = AqType.fieldLabel)
            Spacer(Modifier.height(6.dp))
            (0..55 step 5).toList().chunked(6).forEach { row ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Minutes step by five, 0 to 55 in two rows; a stored minute off that grid,
                    // such as 07, highlights no cell but is kept and returned unless another
                    // minute is tapped.
                    row.forEach { m ->
                        OwnerTimeCell(
                            label = String.format(Locale.US, "%02d", m),
                            selected = minute == m,
                            onClick = { minute = m },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
