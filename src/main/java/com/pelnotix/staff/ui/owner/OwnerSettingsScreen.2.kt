package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.DayHours
import com.pelnotix.staff.data.OwnerSettings
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqListRow
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqSegment
import com.pelnotix.staff.ui.theme.AqSegmentedControl
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.thread.CallIcons
import kotlin.math.roundToInt

/**
 * Workspace settings: welcome / away messages, notification tone, working
 * hours, reviews.
 */

/** Tone labels shown to the owner, keyed by tone slug. */
private val OWNER_TONE_LABELS: Map<String, String> = mapOf(
    "chime" to "Chime",
    "pop" to "Pop",
    "drop" to "Drop",
    "ding" to "Ding",
)

/**
 * Renders the editable draft. Every change goes through vm.edit or a vm helper, and each field
 * shows the fieldErrors entry for its field name.
 */
@Composable
private fun OwnerSettingsForm(
    vm: OwnerSettingsViewModel,
    draft: OwnerSettingsDraft,
    onOpenSubscription: () -> Unit,
) {
    // The host view is needed for the haptic feedback fired on taps and switch toggles.
    val view = LocalView.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 4.dp, bottom = 24.dp),
    ) {
        // --- Staff subscription ---------------------------------------------
        AqSectionHeader("Staff")
        AqCard(contentPadding = 16.dp, spacing = 8.dp) {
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
        AqCard(contentPadding = 16.dp) {
            OwnerTextField(
                value = draft.businessName,
                onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(businessName = v) } } },
                label = "Business name",
                error = vm.fieldErrors["business_name"],
                maxChars = 80,
                leadingIcon = AqIcons3.home,
            )
            Spacer(Modifier.height(14.dp))
            OwnerTextField(
                value = draft.defaultWelcome,
                onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(defaultWelcome = v) } } },
                label = "Default welcome message",
                singleLine = false,
                minLines = 3,
                maxLines = 6,
                error = vm.fieldErrors["default_welcome"],
                hint = "Shown to new guests. You can use {customer_name}, {staff_name} and {business}.",
                maxChars = 1000,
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
                maxChars = 1000,
            )
        }

        // --- Default starters ----------------------------------------------
        AqSectionHeader("Default starters")
        AqCard(contentPadding = 16.dp) {
            Text(
                text = "Quick buttons new guests can tap. Up to 6, 40 characters each.",
                style = AqType.rowSubtitle,
                color = Aq.muted,
            )
            Spacer(Modifier.height(10.dp))
            draft.starters.forEachIndexed { index, starter ->
                Row(
                    Modifier.padding(bottom = 10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Lambdas are keyed by index, so each field writes to its own slot. After a
                    // removal, later rows move up one index and show the next starter's text.
                    OwnerTextField(
                        value = starter,
                        onValueChange = remember(vm, index) { { v: String -> vm.setStarter(index, v) } },
                        label = "Starter ${index + 1}",
                        modifier = Modifier.weight(1f),
                        maxChars = 40,
                    )
                    Spacer(Modifier.width(4.dp))
                    AqIconButton(
                        icon = AqIcons3.trash,
                        description = "Remove starter ${index + 1}",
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
                    Text(
                        it,
                        style = AqType.rowSubtitle,
                        color = Aq.dangerText,
                    )
                    Spacer(Modifier.height(6.dp))
                }
            // The add button disappears once there are six starters, matching the limit in the
            // text above. Removing one brings it back.
            if (draft.starters.size < 6) {
                val onAddStarter = remember(vm) { { vm.addStarter() } }
                AqGhostButton("Add a starter", onAddStarter, leadingIcon = AqIcons3.plus)
            }
        }

        // --- Working hours --------------------------------------------------
        AqSectionHeader("Working hours")
        AqCard(contentPadding = 16.dp) {
            OwnerSwitchRow(
                icon = AqIcons3.clock,
                title = "Use working hours",
                checked = draft.hoursEnabled,
                onCheckedChange = remember(vm) { { z2: Boolean -> vm.edit { it.copy(hoursEnabled = z2) } } },
                subtitle = "Outside these hours guests get the away message.",
            )
            Spacer(Modifier.height(8.dp))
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
                // The chip lambda is not remembered and captures this pass's `hours`, so it always
                // flips the current value. The label falls back to the day key when DAY_LABELS has
                // no entry for the index, and is cut to three characters: a label like "Monday"
                // shows as "Mon".
                draft.days.forEachIndexed { index, hours ->
                    OwnerChip(
                        label = OwnerSettings.DAY_LABELS.getOrElse(index) { hours.key }.take(3),
                        selected = hours.on,
                        onClick = { vm.setDay(index, hours.copy(on = !hours.on)) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            OwnerDivider()
            // The invalid check compares the time strings as text, so it follows clock order only
            // for zero-padded "HH:MM": "09:00" sorts before "17:00", while "17:00" against "17:00"
            // counts as invalid. It only applies when working hours are on and the day is on, so
            // odd times left on a closed day never show the inline error.
            draft.days.forEachIndexed { index, hours ->
                // A day that is on but closes at or before it opens.
                val invalid = draft.hoursEnabled && hours.on &&
                    hours.close.compareTo(hours.open) <= 0
                OwnerHoursDayRow(
                    label = OwnerSettings.DAY_LABELS.getOrElse(index) { hours.key }.take(3),
                    hours = hours,
                    invalid = invalid,
                    enabled = draft.hoursEnabled,
                    onChange = remember(vm, index) { { d: DayHours -> vm.setDay(index, d) } },
                )
            }
            // A whole-schedule error from fieldErrors shows below all the day rows. It is separate
            // from the per-day inline check.
            vm.fieldErrors["hours"]?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, style = AqType.rowSubtitle, color = Aq.dangerText)
            }
        }

        // --- Message sound --------------------------------------------------
        AqSectionHeader("Message sound")
        AqCard(contentPadding = 16.dp) {
            Text(
                text = "Default tone for staff phones and the web inbox.",
                style = AqType.rowSubtitle,
                color = Aq.muted,
            )
            Spacer(Modifier.height(10.dp))
            // Tones missing from OWNER_TONE_LABELS fall back to showing their slug as the label.
            AqSegmentedControl(
                segments = Store.TONES.map { tone -> AqSegment(tone, OWNER_TONE_LABELS[tone] ?: tone) },
                selected = draft.tone,
                onSelected = remember(vm) { { t: String -> vm.edit { it.copy(tone = t) } } },
            )
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Volume",
                    style = AqType.rowTitle,
                    color = Aq.text,
                    modifier = Modifier.weight(1f),
                )
                // The fraction is shown as a rounded percent, so 0.456 reads "46%".
                Text(
                    "${(draft.volume * 100).roundToInt()}%",
                    style = AqType.calloutStrong,
                    color = Aq.accentText,
                )
            }
            // Every drag step goes through vm.edit, so the draft follows the thumb continuously
            // within 0 to 1.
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
        AqCard(contentPadding = 16.dp) {
            OwnerSwitchRow(
                icon = AqIcons3.image,
                title = "Allow photos",
                checked = draft.allowImages,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(allowImages = z) } } },
                subtitle = "Customers can send pictures.",
            )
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
                // Input is stripped to digits and cut to two, so pasting "1a23" stores "12" and 99
                // is the most that can be typed. The 1 to 25 range is not checked here.
                // Out-of-range values only show up as `max_image_mb` errors in fieldErrors. An
                // emptied field stays as an empty string.
                OwnerTextField(
                    value = draft.maxImageMb,
                    onValueChange = remember(vm) { { v: String -> vm.edit { it.copy(maxImageMb = v.filter(Char::isDigit).take(2)) } } },
                    label = "Largest photo (MB)",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                    hint = "1 to 25",
                    error = vm.fieldErrors["max_image_mb"],
                )
                // Same digit filter with two digits, so the 1 to 50 range also comes back only
                // through fieldErrors.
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
            // Three digits allow up to 999, so the 5 to 600 range is reported only through
            // fieldErrors.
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
        AqCard(contentPadding = 16.dp) {
            OwnerSwitchRow(
                icon = AqIcons3.users,
                title = "Group chats",
                checked = draft.groupsEnabled,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(groupsEnabled = z) } } },
                subtitle = "Staff can create groups with customers and other staff, and customers can join by invite link.",
            )
            // The notice explains what turning groups off stops. When groups are on, a note says
            // per-person permission is still needed.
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
        AqCard(contentPadding = 16.dp) {
            OwnerSwitchRow(
                icon = CallIcons.phone,
                title = "Voice and video calls",
                checked = draft.callsEnabled,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(callsEnabled = z) } } },
                subtitle = "Customers and staff can call each other from the chat.",
            )
            // When calls are off, the notice says what stops. When calls are on, the note points
            // to the per-person setting instead.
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
        AqCard(contentPadding = 16.dp) {
            OwnerSwitchRow(
                icon = AqIcons3.bell,
                title = "Require app install and notifications",
                checked = draft.requireInstallPush,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(requireInstallPush = z) } } },
                subtitle = "After entering their name, customers add the chat to their home screen and allow notifications before they can send a message.",
            )
            Spacer(Modifier.height(4.dp))
            // The text changes with the switch, so the note always describes the current setting.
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
        AqCard(contentPadding = 16.dp) {
            OwnerSwitchRow(
                icon = AqIcons3.star,
                title = "Customer reviews",
                checked = draft.reviewsEnabled,
                onCheckedChange = remember(vm) { { z: Boolean -> vm.edit { it.copy(reviewsEnabled = z) } } },
                subtitle = "Customers can rate their staff member after a chat.",
            )
            Spacer(Modifier.height(14.dp))
            // Three digits allow up to 999 against the stated 0 to 365. An empty field is kept as
            // an empty string.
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
        AqCard(contentPadding = 16.dp) { StaffAppSection() }
    }
}

/** One day of working hours: closed/open toggle + time slots. */
@Composable
private fun OwnerHoursDayRow(
    label: String,
    hours: DayHours,
    invalid: Boolean,
    enabled: Boolean,
    onChange: (DayHours) -> Unit,
) {
    val view = LocalView.current
    Column(Modifier.padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                style = AqType.rowSubtitleStrong,
                color = if (enabled) Aq.text else Aq.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(44.dp),
            )
            // `hours` must stay in the remember keys because the lambda copies it. Without it,
            // toggling would rebuild the day from a stale value and undo any time edits made
            // since.
            Switch(
                checked = hours.on,
                onCheckedChange = remember(view, onChange, hours) {
                    { z: Boolean ->
                        AqHaptics.select(view)
                        // Blank times are filled with "09:00" and "17:00" on every toggle, so a
                        // fresh day switched on starts with a valid range instead of two empty
                        // strings. Empty strings compare equal and would be flagged at once.
                        // Existing times are kept as they are.
                        onChange(
                            hours.copy(
                                on = z,
                                open = hours.open.ifBlank { "09:00" },
                                close = hours.close.ifBlank { "17:00" },
                            ),
                        )
                    }
                },
                enabled = enabled,
                modifier = Modifier.weight(1f),
            )
            // "Closed" shows when the whole schedule is off, even for days whose own switch is on.
            if (!enabled || !hours.on) {
                Text(
                    "Closed",
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                )
            }
        }
        // Time pills stay visible for a day that is on even while working hours are off. They are
        // then disabled and the row also says "Closed".
        if (hours.on) {
            Row(
                Modifier.padding(start = 44.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The pills pass raw text with no format check, so the order check above depends
                // on the user typing two-digit hours.
                AqTimePill(hours.open, enabled) { onChange(hours.copy(open = it)) }
                Text("to", style = AqType.rowSubtitle, color = Aq.muted)
                AqTimePill(hours.close, enabled) { onChange(hours.copy(close = it)) }
                if (invalid) {
                    Text(
                        "Close must be after open.",
                        style = AqType.rowSubtitle,
                        color = Aq.dangerText,
                    )
                }
            }
        }
    }
}

/** Compact "HH:MM" time field. */
@Composable
private fun AqTimePill(value: String, enabled: Boolean, onEdit: (String) -> Unit) {
    // There is no length or character limit here. Whatever is typed is passed straight to onEdit.
    OwnerTextField(
        value = value,
        onValueChange = onEdit,
        label = "Time",
        enabled = enabled,
        keyboardType = KeyboardType.Number,
        modifier = Modifier.width(96.dp),
    )
}
