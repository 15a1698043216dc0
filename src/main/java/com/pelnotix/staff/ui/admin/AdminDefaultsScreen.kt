/*
 * Shows an editable form of the platform-wide defaults and saves it through
 * AdminDefaultsViewModel. The content composable collects the model's state and shows skeleton
 * cards or a retryable error until a draft exists, then the form plus a pinned save row. Every
 * control writes back by passing a copy of the draft to model.edit, and dirtiness comes from
 * model.hasChanges(). Back presses with unsaved edits open a discard dialog that calls
 * model.discard() before leaving. One-off messages from model.toasts appear in a snackbar.
 */
package com.pelnotix.staff.ui.admin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqSegment
import com.pelnotix.staff.ui.theme.AqSegmentedControl
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqGlass
import kotlin.math.roundToInt

/**
 * The platform-wide defaults that a new business starts with
 * (message sound, customer chat, groups and reviews, platform).
 *
 * Form mechanics: load → field edit → dirty diff (hasChanges) →
 * explicit save row. Back with unsaved changes asks before it
 * discards.
 */

@Composable
fun AdminDefaultsScreen(onBack: () -> Unit) {
    // The public entry point takes only the back callback, so the private content gets its view
    // model from the default viewModel() parameter.
    AdminDefaultsContent(onBack)
}

/**
 * The model defaults to viewModel(), so it is scoped to the hosting ViewModelStoreOwner and keeps
 * its draft across recompositions and configuration changes.
 */
@Composable
private fun AdminDefaultsContent(onBack: () -> Unit, model: AdminDefaultsViewModel = viewModel()) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // updates made in the background show up when the screen is visible again.
    val state by model.state.collectAsStateWithLifecycle()
    val draft = state.draft
    // The null check comes first, so hasChanges() is only called once a draft exists; before
    // loading finishes the screen is never dirty.
    val dirty = draft != null && model.hasChanges()
    // Plain remember, not rememberSaveable, so an open discard dialog is lost if the activity is
    // recreated.
    var confirmDiscard by remember { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }

    // The Unit key starts this collector once for as long as the composable stays in the
    // composition. showSnackbar suspends until the snackbar is dismissed, so toasts are shown one
    // after another rather than replacing each other.
    LaunchedEffect(Unit) {
        model.toasts.collect { snack.showSnackbar(it) }
    }

    // Used by the top bar's back arrow; the system back gesture is handled separately by the
    // BackHandler below, with the same dirty check.
    fun handleBack() {
        if (dirty) confirmDiscard = true else onBack()
    }

    // Only enabled while dirty, so with no unsaved edits this handler does not intercept system
    // back at all.
    BackHandler(enabled = dirty) { confirmDiscard = true }

    Column(
        Modifier
            .fillMaxSize()
            .background(Aq.sand)
            .imePadding(),
    ) {
        AqTopBar(
            title = "Global defaults",
            subtitle = if (dirty) "Unsaved changes" else "What new businesses start with",
            onBack = { handleBack() },
        )
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            when {
                // A null draft covers both the first load and a failed load.
                draft == null -> {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(top = 8.dp),
                    ) {
                        val loadError = state.error
                        // The error only replaces the skeletons when no load is running. While
                        // state.loading is true, for example during a retry, the skeletons show
                        // even if an earlier error is still set.
                        if (loadError != null && !state.loading) AdminErrorState(
                            "Could not load the defaults",
                            loadError,
                            { model.load() },
                            Modifier.padding(top = 32.dp),
                        ) else {
                            // The placeholder heights roughly follow the intro card, the sound
                            // card and the larger chat card of the form below.
                            AdminCardSkeleton(height = 90.dp)
                            AdminCardSkeleton(height = 150.dp)
                            AdminCardSkeleton(height = 280.dp)
                        }
                    }
                }

                else -> {
                    // Field errors arrive as a map keyed by snake_case names such as
                    // "max_image_mb", which the form looks up for each text field.
                    AdminDefaultsForm(
                        model = model,
                        draft = draft,
                        error = state.fieldErrors,
                        saving = state.saving,
                    )
                }
            }
            // Placed inside the weighted Box so the snackbar floats over the bottom of the
            // scrolling content, just above the save row, not over it.
            AqSnackbarHost(
                snack,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 12.dp),
            )
        }

        // Save row pinned above the IME.
        if (draft != null) {
            // The row sits outside the weighted Box, so it stays at the bottom. imePadding on the
            // outer column lifts it above the keyboard, and navigationBarsPadding keeps it clear
            // of the system bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .aqGlass(topBorder = true)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // formError is a save-level message, separate from the per-field errors passed to
                // the form.
                val saveError = state.formError
                if (saveError != null) {
                    AqNotice(saveError, danger = true)
                    Spacer(Modifier.height(8.dp))
                }
                // Saving needs both a real change and no save already running, which stops a
                // double tap from sending twice. The label and icon also switch on dirty, so a
                // clean form shows a disabled "No changes".
                AqPrimaryButton(
                    text = if (dirty) "Save defaults" else "No changes",
                    onClick = { model.save() },
                    enabled = dirty && !state.saving,
                    loading = state.saving,
                    icon = if (dirty) AqIcons3.check else null,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    // On confirm the flag is cleared first, then model.discard() drops the edits, then onBack()
    // leaves the screen.
    if (confirmDiscard) {
        AdminConfirmDialog(
            title = "Discard changes?",
            message = "You changed some defaults but did not save them.",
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
 * A stateless form. Each control reads one draft field and edits it through model.edit with a
 * data-class copy, and every control is disabled while saving is true.
 */
@Composable
private fun AdminDefaultsForm(
    model: AdminDefaultsViewModel,
    draft: AdminDefaultsDraft,
    error: Map<String, String>,
    saving: Boolean,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 4.dp, bottom = 24.dp),
    ) {
        AqCard(Modifier.adminEnter(0), verticalPadding = 16.dp) {
            Text(
                "A working day, automations, review settings and the " +
                    "message sound can only be set per business (from " +
                    "that business's Business screen). These are what a " +
                    "brand-new business starts with: the sound pack and " +
                    "tenant-visible default you change here take effect " +
                    "for businesses created afterwards, and nobody's " +
                    "existing messages or settings change. File-sharing " +
                    "and voice-note toggles are the platform-wide asks; " +
                    "individual businesses can still tighten them from " +
                    "their own menu.",
                style = AqType.rowSubtitle,
                color = Aq.muted,
            )
        }

        // ── Message sound ───────────────────────────────────────────
        AqSectionHeader(title = "Message sound")
        AqCard(verticalPadding = 16.dp) {
            Text(
                "Default tone for staff phones and the web inbox.",
                style = AqType.rowSubtitle,
                color = Aq.muted,
            )
            Spacer(Modifier.height(10.dp))
            AqSegmentedControl(
                segments = Store.TONES.map {
                    AqSegment(it, ADMIN_TONE_LABELS[it] ?: it)
                },
                selected = draft.tone,
                onSelect = { t -> model.edit { s -> s.copy(tone = t) } },
                enabled = !saving,
            )

            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Volume",
                    style = AqType.rowTitle,
                    color = Aq.text,
                    modifier = Modifier.weight(1f),
                )
                // Volume is stored as a 0–1 fraction and shown rounded to a whole percent: 0.456
                // becomes 45.6, shown as 46%.
                Text(
                    "${(draft.volume * 100).roundToInt()}%",
                    style = AqType.calloutStrong,
                    color = Aq.accentText,
                )
            }
            // onValueChange fires on every drag step, so each step is a separate model.edit call
            // and can flip the form to dirty partway through a drag.
            Slider(
                value = draft.volume,
                onValueChange = { v -> model.edit { s -> s.copy(volume = v) } },
                valueRange = 0f..1f,
                enabled = !saving,
                colors = SliderDefaults.colors(
                    thumbColor = Aq.accent,
                    activeTrackColor = Aq.accent,
                    inactiveTrackColor = if (Aq.isDark) Aq.surfaceRaised else Aq.surfaceSunken,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // ── Customer chat ───────────────────────────────────────────
        AqSectionHeader(title = "Customer chat")
        AqCard(verticalPadding = 16.dp) {
            AqSwitchRow(
                label = "Allow photos",
                checked = draft.allowImages,
                onCheckedChange = { v -> model.edit { s -> s.copy(allowImages = v) } },
                subtitle = "Customers can send pictures.",
                icon = AqIcons3.image,
                enabled = !saving,
            )
            AdminDivider(leadingInset = 46.dp)
            AqSwitchRow(
                label = "Allow voice notes",
                checked = draft.allowVoice,
                onCheckedChange = { v -> model.edit { s -> s.copy(allowVoice = v) } },
                subtitle = "Customers can record short voice messages.",
                icon = AqIcons3.mic,
                enabled = !saving,
            )
            AdminDivider(leadingInset = 46.dp)
            AqSwitchRow(
                label = "Allow documents",
                checked = draft.allowFiles,
                onCheckedChange = { v -> model.edit { s -> s.copy(allowFiles = v) } },
                subtitle = "Customers can send PDF, Word, Excel, PowerPoint, text, CSV and ZIP files. Staff always can.",
                icon = AqIcons3.file,
                enabled = !saving,
            )
            AdminDivider(leadingInset = 46.dp)
            AqSwitchRow(
                label = "Ask guests to save their chat",
                checked = draft.signupPrompt,
                onCheckedChange = { v -> model.edit { s -> s.copy(signupPrompt = v) } },
                subtitle = "Shows a sign-up prompt after a few messages.",
                icon = AqIcons3.userPlus,
                enabled = !saving,
            )
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                AdminTextField(
                    value = draft.maxImageMb,
                    onValueChange = { v -> model.edit { s -> s.copy(maxImageMb = v.filter(Char::isDigit).take(2)) } },
                    label = "Largest photo (MB)",
                    keyboardType = KeyboardType.Number,
                    error = error["max_image_mb"],
                    hint = "1 to 25",
                    enabled = !saving,
                    modifier = Modifier.weight(1f),
                )
                // Same digit filter and two-character cap as the photo field, so at most 99 can be
                // entered; the 1–50 hint is not enforced here.
                AdminTextField(
                    value = draft.maxFileMb,
                    onValueChange = { v -> model.edit { s -> s.copy(maxFileMb = v.filter(Char::isDigit).take(2)) } },
                    label = "Largest file (MB)",
                    keyboardType = KeyboardType.Number,
                    error = error["max_file_mb"],
                    hint = "1 to 50",
                    enabled = !saving,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(12.dp))
            // Three characters are allowed, so up to 999 can be typed, and the 5–600 limit is not
            // checked here. Done on the keyboard ends input on this last text field.
            AdminTextField(
                value = draft.maxVoiceSeconds,
                onValueChange = { v -> model.edit { s -> s.copy(maxVoiceSeconds = v.filter(Char::isDigit).take(3)) } },
                label = "Longest voice note (seconds)",
                keyboardType = KeyboardType.Number,
                error = error["max_voice_seconds"],
                hint = "From 5 to 600.",
                imeAction = ImeAction.Done,
                enabled = !saving,
            )
        }

        // ── Groups and reviews ──────────────────────────────────────
        AqSectionHeader(title = "Groups and reviews")
        AqCard(verticalPadding = 16.dp) {
            AqSwitchRow(
                label = "Group chats",
                checked = draft.groupsEnabled,
                onCheckedChange = { v -> model.edit { s -> s.copy(groupsEnabled = v) } },
                subtitle = "Staff the owner allows can create groups, and customers can join by invite link.",
                icon = AqIcons3.users,
                enabled = !saving,
            )
            AdminDivider(leadingInset = 46.dp)
            AqSwitchRow(
                label = "Customer reviews",
                checked = draft.reviewsEnabled,
                onCheckedChange = { v -> model.edit { s -> s.copy(reviewsEnabled = v) } },
                subtitle = "Customers can rate their staff member after a chat.",
                icon = AqIcons3.star,
                enabled = !saving,
            )
        }

        // ── Platform ────────────────────────────────────────────────
        AqSectionHeader(title = "Platform")
        AqCard(verticalPadding = 16.dp) {
            AqSwitchRow(
                label = "Public app install page",
                checked = draft.publicInstallPage,
                onCheckedChange = { v -> model.edit { s -> s.copy(publicInstallPage = v) } },
                subtitle = "Anyone with the link can download the staff app. Off: only signed-in people can. Applies to every business at once.",
                icon = AqIcons3.download,
                enabled = !saving,
            )
        }
    }
}

/**
 * Display names for the tone ids. Ids from Store.TONES that are not listed here show their raw id
 * in the segmented control.
 */
private val ADMIN_TONE_LABELS = mapOf(
    "chime" to "Chime",
    "pop" to "Pop",
    "drop" to "Drop",
    "ding" to "Ding",
)
