/*
 * Shows the customer labels list with its loading, error and empty states, and the sheets for
 * creating, editing and deleting labels. LabelsScreen reads state from LabelsListViewModel and
 * keeps three local values (creating, editing, deleting) that decide which sheet or dialog is
 * open. Rows, the FAB and the empty state only set those values. The sheet or dialog then calls
 * the model. LabelEditSheet is shared by create and edit: it trims the name, shows a live preview
 * chip, and leaves it to the caller's onSave callback to close it.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.CustomerGroup
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.hexColor
import com.pelnotix.staff.ui.reviews.ReviewsLabelChip
import com.pelnotix.staff.ui.reviews.ReviewsRefreshBox
import com.pelnotix.staff.ui.reviews.ReviewsSnackHost
import com.pelnotix.staff.ui.reviews.ReviewsToastsEffect
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqFab
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType

/** Labels list: create, edit and delete customer labels. */
@Composable
fun LabelsScreen(onBack: () -> Unit, onOpenLabel: (Long) -> Unit, model: LabelsListViewModel = viewModel()) {
    // The State object is kept next to the delegated ui because LabelsScreenErrorItem takes the
    // State itself.
    val uiState = model.state.collectAsStateWithLifecycle()
    val ui by uiState
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<CustomerGroup?>(null) }
    var deleting by remember { mutableStateOf<CustomerGroup?>(null) }
    val snack = remember { SnackbarHostState() }

    // Keyed on Unit, so the first load(false) runs once when the screen enters composition; later
    // loads come only from pull-to-refresh with load(true).
    LaunchedEffect(Unit) { model.load(false) }
    ReviewsToastsEffect(model.toasts, snack)

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                "Labels",
                onBack = onBack,
                subtitle = if (ui.groups.isEmpty()) "Sort your customers" else labelsCountText(ui.groups.size),
            )
            ReviewsRefreshBox(refreshing = ui.refreshing, onRefresh = { model.load(true) }, modifier = Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 6.dp, bottom = 120.dp),
                ) {
                    // Order matters: loading wins over everything, and the error item appears only
                    // when there are no groups, so a failed refresh with labels already loaded
                    // keeps showing the list.
                    when {
                        ui.loading -> items(4) { LoadingPlaceholder() }
                        ui.error != null && ui.groups.isEmpty() -> item(key = "error", content = LabelsScreenErrorItem(model, uiState))
                        // The dialog error is cleared before each sheet opens, so a message left
                        // from an earlier save does not show in a fresh sheet; the FAB and the
                        // row's Edit do the same.
                        ui.groups.isEmpty() -> item(key = "empty", content = LabelsScreenEmptyItem { model.clearDialogError(); creating = true })
                        else -> {
                            item(key = "intro") { LabelsIntro() }
                            // Keying rows by id keeps each row's own remembered state, such as its
                            // open menu, with the same label when the list changes.
                            items(ui.groups, key = { it.id }) { group ->
                                LabelListRow(
                                    label = group,
                                    onOpen = { onOpenLabel(group.id) },
                                    onEdit = { model.clearDialogError(); editing = group },
                                    onDelete = { deleting = group },
                                )
                            }
                        }
                    }
                }
            }
        }
        // The FAB is hidden while loading and when the list is empty, where the empty item already
        // offers a way to create the first label.
        if (!ui.loading && ui.groups.isNotEmpty()) {
            AqFab(
                icon = AqIcons3.plus, contentDescription = "New label",
                onClick = { model.clearDialogError(); creating = true },
                modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding()
                    .padding(end = 16.dp, bottom = 16.dp),
                label = "New label",
            )
        }
        // The snackbar sits 72dp above the navigation bar, near the bottom of the screen.
        ReviewsSnackHost(snack, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 72.dp))
    }

    // The sheet stays open, showing ui.saving and ui.dialogError, until the model runs the
    // trailing callback that sets creating to false.
    if (creating) LabelEditSheet(
        title = "New label", confirmLabel = "Create label", initialName = "", initialColor = CustomerGroup.SWATCHES.first(),
        busy = ui.saving, error = ui.dialogError,
        onSave = { n, c -> model.create(n, c) { creating = false } }, onDismiss = { creating = false },
    )
    // LabelEditSheet remembers its fields without keys, so lbl's name and colour are read only
    // when the sheet enters composition.
    editing?.let { lbl ->
        LabelEditSheet(
            title = "Edit label", confirmLabel = "Save", initialName = lbl.name, initialColor = lbl.color,
            busy = ui.saving, error = ui.dialogError,
            onSave = { n, c -> model.edit(lbl.id, n, c) { editing = null } }, onDismiss = { editing = null },
        )
    }
    // deleting is cleared right after model.delete is called, so the dialog closes without waiting
    // for the result.
    deleting?.let { lbl ->
        AqDialog(
            onDismiss = { deleting = null }, title = "Delete this label?",
            body = "“${lbl.name}” is removed from every customer. Your customers and chats stay as they are.",
            confirmLabel = "Delete", destructive = true,
            onConfirm = { model.delete(lbl.id); deleting = null },
        )
    }
}

/**
 * Singular only for exactly one: 1 gives "1 label", while 0 gives "0 labels" and 3 gives "3
 * labels"; labelsCustomersText follows the same rule.
 */
fun labelsCountText(n: Int) = if (n == 1) "1 label" else "$n labels"
fun labelsCustomersText(n: Int) = if (n == 1) "1 customer" else "$n customers"

@Composable
internal fun LabelListRow(
    label: CustomerGroup,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val labelColor = hexColor(label.color)
    // Each row has its own menu flag, which is reset on dismiss and before either menu action
    // runs.
    var menuOpen by remember { mutableStateOf(false) }
    AqCard(onClick = onOpen, verticalPadding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 44dp matches the shimmer tile in LoadingPlaceholder, so rows keep the same layout
            // when loading ends.
            LabelTile(labelColor, 44)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = label.name,
                    style = AqType.headline,
                    color = Aq.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(labelsCustomersText(label.customersCount), style = AqType.rowSubtitle, color = Aq.muted)
            }
            Box {
                AqIconButton(icon = AqIcons3.more, contentDescription = "Label options", onClick = { menuOpen = true }, tint = Aq.muted)
                // The menu sits in a Box with the button, so it drops down from the button rather
                // than from the row.
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    shape = AqShapes.field,
                    containerColor = if (Aq.isDark) Aq.surfaceRaised else Aq.surface,
                ) {
                    DropdownMenuItem(text = { Text("Edit", style = AqType.headline) }, onClick = { menuOpen = false; onEdit() })
                    DropdownMenuItem(text = { Text("Delete", style = AqType.headline, color = Aq.dangerText) }, onClick = { menuOpen = false; onDelete() })
                }
            }
            Icon(AqIcons3.chevron, null, Modifier.size(18.dp), Aq.textMuted)
        }
    }
}

/** A tinted label tile with the label icon in the middle. */
@Composable
fun LabelTile(color: Color, size: Int) {
    Box(
        modifier = Modifier.size(size.dp).clip(AqShapes.tile)
            .background(color.copy(alpha = if (Aq.isDark) 0.26f else 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the tile size: a 44dp tile gets a 22dp icon. It uses the full colour,
        // while the background uses the same colour at 26% alpha in dark theme and 16% in light.
        Icon(AqIcons3.label, null, Modifier.size((size * 0.5f).dp), color)
    }
}

/** Create / edit sheet: name (≤ 40), colour swatches and a live preview. */
@Composable
fun LabelEditSheet(
    title: String,
    confirmLabel: String,
    initialName: String,
    initialColor: String,
    busy: Boolean,
    error: String?,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf(initialName) }
    var color by remember { mutableStateOf(initialColor) }
    // Both the preview and the saved value use the trimmed name, so "  VIP " is saved as "VIP" and
    // an all-space name counts as empty.
    val trimmed = name.trim()
    // While a save is busy, dismiss requests are ignored, so the sheet cannot close before the
    // model answers.
    AqBottomSheet(onDismiss = { if (!busy) onDismiss() }, title = title) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            AqTextField(
                value = name,
                onValueChange = { name = it },
                label = "Label name",
                placeholder = "For example VIP",
                leadingIcon = AqIcons3.label,
                error = error,
                maxLength = LABEL_NAME_MAX,
            )
            Spacer(Modifier.height(18.dp))
            Text("Colour", style = AqType.fieldLabel, color = Aq.muted, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
            LabelSwatches(selected = color, onSelect = { color = it })
            Spacer(Modifier.height(16.dp))
            Text("Preview", style = AqType.fieldLabel, color = Aq.muted, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
            // When the trimmed name is empty, the preview shows the word "Label" so the chip keeps
            // a visible shape.
            ReviewsLabelChip(name = if (trimmed.isEmpty()) "Label" else trimmed, color = hexColor(color), selected = true)
            Spacer(Modifier.height(20.dp))
            AqPrimaryButton(
                text = confirmLabel,
                onClick = { if (!busy && trimmed.isNotEmpty()) onSave(trimmed, color) },
                modifier = Modifier.fillMaxWidth(),
                enabled = trimmed.isNotEmpty(),
                loading = busy,
            )
        }
    }
}

/** Colour swatch picker, four swatches per row. */
@Composable
internal fun LabelSwatches(selected: String, onSelect: (String) -> Unit) {
    val view = LocalView.current
    // Swatches are split into rows of four; ten swatches, for example, give rows of 4, 4 and 2.
    CustomerGroup.SWATCHES.chunked(4).forEach { row ->
        Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            row.forEach { hex ->
                val c = hexColor(hex)
                // The match ignores case, so a stored "#ff8800" still marks the swatch "#FF8800"
                // as selected.
                val isOn = hex.equals(selected, ignoreCase = true)
                // The border is drawn before the 4dp padding, so the 2dp ring lies on the 48dp
                // edge with a gap around the 40dp coloured circle. Clipping comes before
                // clickable, so the touch area and ripple stay inside the circle.
                Box(
                    modifier = Modifier.size(48.dp)
                        .then(if (isOn) Modifier.border(2.dp, c, CircleShape) else Modifier)
                        .padding(4.dp).clip(CircleShape).background(c)
                        .clickable(role = Role.RadioButton, onClickLabel = "Colour") { AqHaptics.tap(view); onSelect(hex) },
                    contentAlignment = Alignment.Center,
                ) {
                    if (isOn) Icon(AqIcons3.check, "Selected colour", Modifier.size(20.dp), Aq.white)
                }
            }
        }
    }
}

/**
 * Passed to AqTextField as maxLength for the label name.
 */
private const val LABEL_NAME_MAX = 40

/** A label row's outline in shimmer, shown while the labels load. */
@Composable
private fun LoadingPlaceholder() {
    // Mirrors LabelListRow's layout, with a 44dp tile, a 14dp gap and two bars at 50% and 30%
    // width. LabelsScreen shows four of these while loading.
    AqCard(verticalPadding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqShimmerBlock(Modifier.size(44.dp), AqShapes.tile)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                AqShimmerBlock(Modifier.fillMaxWidth(0.5f).height(14.dp))
                Spacer(Modifier.height(8.dp))
                AqShimmerBlock(Modifier.fillMaxWidth(0.3f).height(12.dp))
            }
        }
    }
}

/** A line above the list on what labels are for. */
@Composable
private fun LabelsIntro() {
    // Shown only as the first item of a non-empty list, never in the loading, error or empty
    // states.
    Text(
        "Labels sort your customers. Open one to see its customers, add more or send them a broadcast.",
        style = AqType.callout,
        color = Aq.muted,
        modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 6.dp),
    )
}
