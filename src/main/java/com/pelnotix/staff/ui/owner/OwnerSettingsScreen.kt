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
    val draft = model.draft
    // Read once per composition; it drives the back handling, the subtitle and the save button
    // together.
    val hasChanges = model.hasChanges()
    var confirmDiscard by remember { mutableStateOf(false) }
    val snackbarHost = remember { SnackbarHostState() }

    // Show the view model's one-off toasts as snackbars.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so there is one collector for the screen's lifetime. showSnackbar
        // suspends until the snackbar goes away, so toasts show one at a time and in order.
        model.toasts.collect { message -> snackbarHost.showSnackbar(message) }
    }

    // Dirty screens confirm before a system back — never discard silently.
    BackHandler(hasChanges) { confirmDiscard = true }

    // Back steers straight away with no local edits; a dirty draft confirms first.
    val back = {
        if (hasChanges) confirmDiscard = true else onBack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Aq.sand)
            .imePadding(),
    ) {
        AqTopBar(
            title = "Settings",
            onBack = back,
            subtitle = if (hasChanges) "Unsaved changes" else "Business, chat and groups",
        )

        // weight(1f) gives this area the space left between the top bar and the save bar, which
        // keeps the save bar pinned at the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (draft == null) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(top = 8.dp),
                ) {
                    val loadError = model.loadError
                    // An error shows only when no load is running. A retry keeps the old loadError
                    // until it finishes, so skeletons show in the meantime rather than the stale
                    // error.
                    if (loadError != null && !model.loading) {
                        OwnerErrorState(
                            message = "Could not load the settings",
                            detail = loadError,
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
                OwnerSettingsForm(model, draft, onOpenSubscription)
            }
            // Placed inside the weighted Box, so snackbars sit just above the save bar rather than
            // behind it.
            AqSnackbarHost(
                hostState = snackbarHost,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
            )
        }

        // Sticky save bar — only once a draft exists to save.
        if (draft != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .aqGlass(tint = true)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                val saveError = model.saveError
                // The save error sits above the button for as long as the model holds one.
                if (saveError != null) {
                    AqNotice(message = saveError, isError = true)
                    Spacer(Modifier.height(8.dp))
                }
                // Disabled with a clean draft; model.saving drives the spinner.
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

    if (confirmDiscard) {
        // The flag is cleared and the draft discarded before leaving, so the screen does not come
        // back still dirty. Dismissing only closes the dialog and keeps the edits.
        OwnerConfirmDialog(
            title = "Discard changes?",
            text = "You changed some settings but did not save them.",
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
