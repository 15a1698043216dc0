/*
 * Lets an admin list, create, edit, switch on or off and delete the announcements shown as a
 * banner on owners' Home. AdminAnnouncementsContent reads its list state from
 * AdminAnnouncementsViewModel and keeps three pieces of local UI state: whether the sheet is open,
 * which row is being edited, and which row is awaiting delete confirmation. Every data change goes
 * through the view model (refresh, setActive, save, delete, clearSheet), and messages from its
 * toasts flow appear as snackbars. AdminAnnouncementSheet keeps its own copies of the field values
 * and hands them back through onSave. AdminAnnouncementBanner draws both the owner preview in the
 * list and the live preview inside the sheet.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.PlatformAnnouncement
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqFab
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqSwitch
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType

// ══════════════════════════════════════════════════════════════════
// Screen
// ══════════════════════════════════════════════════════════════════

@Composable
fun AdminAnnouncementsScreen(onBack: () -> Unit) {
    // Delegates to the private content composable, which gets its view model from the viewModel()
    // default argument.
    AdminAnnouncementsContent(onBack)
}

/**
 * Chooses what the list shows from the view-model state and opens the editor sheet and the delete
 * dialog on top of it, all driven by local remembered flags.
 */
@Composable
private fun AdminAnnouncementsContent(
    onBack: () -> Unit,
    model: AdminAnnouncementsViewModel = viewModel(),
) {
    // The State object is kept alongside the delegated value because the error item receives the
    // holder itself rather than a snapshot.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val view = LocalView.current
    val snackbarHostState = remember { SnackbarHostState() }

    // The sheet is shown when sheetOpen is true; editing == null means create mode, and a row
    // means edit mode for that row.
    var sheetOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<PlatformAnnouncement?>(null) }
    // A non-null value shows the confirm dialog for that row; nothing is deleted until the dialog
    // confirms.
    var confirmDelete by remember { mutableStateOf<PlatformAnnouncement?>(null) }

    // Keyed on Unit, so it starts once while this composable stays composed. showSnackbar suspends
    // until the snackbar is dismissed, so toasts are shown one after another.
    LaunchedEffect(Unit) {
        model.toasts.collect { snackbarHostState.showSnackbar(it) }
    }

    // The newest active announcement is the one owners currently see.
    val live = state.rows.firstOrNull { it.isActive }

    // Clears the model's sheet state (busy, error, field errors) before opening, so errors left
    // from an earlier save do not appear on a fresh form.
    fun openNew() {
        model.clearSheet()
        editing = null
        sheetOpen = true
    }

    // A Box lets the FAB and the snackbar host float over the scrolling list.
    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = "Announcements",
                onBack = onBack,
                subtitle = if (live != null) "Owners see one now"
                           else "Banner on every owner's home",
            )

            // A pull plays a haptic tap and asks the model to refresh, and state.refreshing drives
            // the spinner.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { AqHaptics.tap(view); model.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The 112dp bottom padding keeps the last card clear of the floating button.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 6.dp, bottom = 112.dp),
                ) {
                    // Branch order sets priority: loading beats error, and error beats empty. With
                    // loading true and rows present, only the skeleton shows, and rows render only
                    // when none of the first three cases hold.
                    when {
                        state.loading -> item(key = "skeleton") { AnnouncementsSkeleton() }

                        state.error != null -> item(key = "error") {
                            // The call returns a function, which is then applied to this item's
                            // scope.
                            AnnouncementsEmptyOrErrorItem(model, ::openNew, stateHolder)(this)
                        }

                        state.rows.isEmpty() -> item(key = "empty") {
                            // fillParentMaxSize makes the empty state fill the visible list area
                            // rather than only its own height.
                            AqEmptyState(
                                icon = AqIcons3.megaphone,
                                title = "No announcements",
                                body = "Write one and it shows as a banner on every owner's Home.",
                                actionLabel = "New announcement",
                                onAction = ::openNew,
                                modifier = Modifier.fillParentMaxSize().padding(top = 48.dp),
                            )
                        }

                        else -> {
                            item(key = "preview-header") {
                                AdminSectionTitle("Owner preview", modifier = Modifier.padding(top = 6.dp))
                            }
                            // If no row is active, live is null and the body is "", so the banner
                            // shows its placeholder text instead of a real announcement.
                            item(key = "preview") {
                                AdminAnnouncementBanner(
                                    body = live?.body ?: "",
                                    linkLabel = live?.linkLabel,
                                    linkUrl = live?.linkUrl,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                                )
                            }
                            item(key = "list-header") {
                                AdminSectionTitle("All announcements")
                            }
                            // Keys built from the id keep each card's identity when rows change,
                            // and LazyColumn rejects duplicate keys. Only the first active row
                            // counts as live, so a second active row is tagged "On", not "Showing
                            // now".
                            items(state.rows, key = { "ann-${it.id}" }) { row ->
                                AdminAnnouncementCard(
                                    announcement = row,
                                    isLive = row.id == live?.id,
                                    busy = row.id in state.busyIds,
                                    onSetActive = { active -> model.setActive(row.id, active) },
                                    onEdit = {
                                        model.clearSheet()
                                        editing = row
                                        sheetOpen = true
                                    },
                                    onDelete = {
                                        confirmDelete = row
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }

        // The same openNew path as the empty-state action, so both entry points start from a
        // cleared sheet.
        AqFab(
            icon = AqIcons3.plus,
            contentDescription = "New announcement",
            onClick = ::openNew,
            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(16.dp),
            label = "New announcement",
        )

        // Raised 84dp above the navigation bar so snackbars sit above the FAB rather than under
        // it.
        AqSnackbarHost(
            snackbarHostState,
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 84.dp),
        )
    }

    // The sheet is composed only while open, so its remembered field values start fresh from
    // editing each time it opens.
    if (sheetOpen) {
        // Save passes a lambda that closes the sheet; the sheet stays open until the model runs
        // it. Dismiss is ignored while sheetBusy, so a save in progress cannot be hidden.
        AdminAnnouncementSheet(
            editing = editing,
            busy = state.sheetBusy,
            error = state.sheetError,
            fieldErrors = state.sheetFieldErrors,
            onSave = { body, url, label, active ->
                model.save(editing, body, url, label, active) { sheetOpen = false }
            },
            onDismiss = { if (!state.sheetBusy) sheetOpen = false },
        )
    }

    // The message depends on the target's isActive as captured when delete was tapped.
    // confirmDelete is cleared before delete runs, so the dialog closes at once.
    confirmDelete?.let { target ->
        AdminConfirmDialog(
            title = "Delete this announcement?",
            message = if (target.isActive) "Owners stop seeing it right away."
                       else "It is removed from the list.",
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = {
                confirmDelete = null
                model.delete(target.id)
            },
            onDismiss = { confirmDelete = null },
        )
    }
}

/**
 * Draws the owner-facing banner. A blank body shows muted placeholder text, and the link line
 * appears only for a non-blank URL, with "Learn more" when the label is null or blank. For
 * example, linkUrl "  " shows no link line.
 */
@Composable
internal fun AdminAnnouncementBanner(
    body: String,
    linkLabel: String?,
    linkUrl: String?,
    modifier: Modifier = Modifier,
) {
    AqCard(modifier = modifier, horizontalPadding = 16.dp, verticalPadding = 14.dp) {
        Row(verticalAlignment = Alignment.Top) {
            AqIconTile(AqIcons3.megaphone, tone = AqTone.Accent, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Announcement", color = Aq.accentText, style = AqType.overline)
                Spacer(Modifier.height(2.dp))
                Text(
                    if (body.isBlank()) "Your announcement text shows here." else body,
                    color = if (body.isBlank()) Aq.muted else Aq.text,
                    style = AqType.callout,
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!linkUrl.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        (linkLabel?.takeIf { it.isNotBlank() } ?: "Learn more") + " →",
                        color = Aq.accentText,
                        style = AqType.calloutStrong,
                    )
                }
            }
            // The close icon has no click handler and no content description; it only mirrors the
            // look of the owner banner.
            Icon(
                AqIcons3.close,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Aq.textMuted,
            )
        }
    }
}

/**
 * One row of the admin list: status tag, date, on/off switch, body, optional link with copy, and
 * edit and delete buttons. busy disables every control that could start another change.
 */
@Composable
internal fun AdminAnnouncementCard(
    announcement: PlatformAnnouncement,
    isLive: Boolean,
    busy: Boolean,
    onSetActive: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    AqCard(modifier = modifier, horizontalPadding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tag priority: the live row is "Showing now", any other active row is "On", and the
            // rest are "Off".
            when {
                isLive -> AqTag("Showing now", tone = AqTone.Success)
                announcement.isActive -> AqTag("On", tone = AqTone.Info)
                else -> AqTag("Off", tone = AqTone.Neutral)
            }
            Spacer(Modifier.width(8.dp))
            // Uses updatedAt when present, otherwise createdAt. If adminDate yields an empty
            // string, the text falls back to adminAgo on createdAt.
            Text(
                adminDate(announcement.updatedAt ?: announcement.createdAt)
                    .ifEmpty { adminAgo(announcement.createdAt, "") },
                modifier = Modifier.weight(1f),
                color = Aq.textMuted,
                style = AqType.caption,
                maxLines = 1,
            )
            // The switch shows the row's stored isActive and forwards the requested value. The
            // caller adds the row id and sends it to the model.
            AqSwitch(announcement.isActive, { onSetActive(it) }, enabled = !busy)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            announcement.body,
            color = Aq.text,
            style = AqType.body,
            maxLines = 8,
            overflow = TextOverflow.Ellipsis,
        )
        // This link row depends only on linkUrl being non-null, unlike the banner, which also
        // requires it to be non-blank.
        announcement.linkUrl?.let { url ->
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.clip(AqShapes.buttonSmall).padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    AqIcons3.link,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Aq.accentText,
                )
                Spacer(Modifier.width(6.dp))
                // A null label falls back to "Learn more", joined to the URL with " · ". weight
                // with fill = false lets the text shrink so the copy button stays on screen.
                Text(
                    (announcement.linkLabel ?: "Learn more") + " · " + url,
                    modifier = Modifier.weight(1f, fill = false),
                    color = Aq.accentText,
                    style = AqType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Copies the raw URL through adminCopy, using the context captured at the top of
                // the card.
                AqIconButton(
                    AqIcons3.copy,
                    "Copy link",
                    { adminCopy(context, "Link", url) },
                    tint = Aq.muted,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        AdminDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            AqIconButton(
                AqIcons3.edit,
                "Edit announcement",
                onEdit,
                tint = Aq.accentText,
                enabled = !busy,
            )
            AqIconButton(
                AqIcons3.trash,
                "Delete announcement",
                onDelete,
                tint = Aq.dangerText,
                enabled = !busy,
            )
        }
    }
}

/**
 * Edit form with a live preview. It keeps its own field state and reports untrimmed values through
 * onSave; busy, error and fieldErrors come from the view model.
 */
@Composable
private fun AdminAnnouncementSheet(
    editing: PlatformAnnouncement?,
    busy: Boolean,
    error: String?,
    fieldErrors: Map<String, String>,
    onSave: (String, String, String, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded once from editing; remember has no key, so a later change to editing while the sheet
    // stays composed would not reset the fields.
    var body by remember { mutableStateOf(editing?.body ?: "") }
    var url by remember { mutableStateOf(editing?.linkUrl ?: "") }
    var label by remember { mutableStateOf(editing?.linkLabel ?: "") }
    // New announcements start switched on.
    var active by remember { mutableStateOf(editing?.isActive ?: true) }

    AqBottomSheet(
        onDismiss,
        title = if (editing == null) "New announcement" else "Edit announcement",
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding(),
        ) {
            Text(
                "Preview",
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 2.dp),
                color = Aq.muted,
                style = AqType.fieldLabel,
            )
            // The preview gets trimmed values, so stray spaces around the body or the URL do not
            // affect what it shows.
            AdminAnnouncementBanner(body.trim(), label.trim(), url.trim())

            Column(Modifier.padding(horizontal = 20.dp)) {
                Spacer(Modifier.height(8.dp))
                // The body is capped at 300 characters both by take(300) and by maxLength. The
                // hint counts the untrimmed length, so "Hi " shows "3 / 300".
                AdminTextField(
                    value = body,
                    onValueChange = { body = it.take(300) },
                    label = "Announcement",
                    singleLine = false,
                    minLines = 3,
                    maxLines = 6,
                    error = fieldErrors["body"],
                    hint = "${body.length} / 300",
                    enabled = !busy,
                    capitalization = KeyboardCapitalization.Sentences,
                    maxLength = 300,
                    placeholder = "e.g. Short maintenance on Sunday 02:00–02:30. Chats keep working.",
                )
                Spacer(Modifier.height(12.dp))
                AdminTextField(
                    value = url,
                    onValueChange = { url = it.replace("\n", "").replace(" ", "").take(500) },
                    label = "Link (optional)",
                    error = fieldErrors["link_url"],
                    enabled = !busy,
                    keyboardType = KeyboardType.Uri,
                    leadingIcon = AqIcons3.link,
                    placeholder = "https://",
                )
                Spacer(Modifier.height(12.dp))
                // Enabled while a URL is present or the label still has text, so a label left
                // behind after clearing the URL can still be edited or emptied.
                AdminTextField(
                    value = label,
                    onValueChange = { label = it.replace("\n", "").take(40) },
                    label = "Link label",
                    error = fieldErrors["link_label"],
                    hint = if (url.isBlank()) "Only needed with a link." else "e.g. Read more",
                    enabled = !busy && (url.isNotBlank() || label.isNotBlank()),
                    imeAction = ImeAction.Done,
                    maxLength = 40,
                )
                Spacer(Modifier.height(8.dp))
                // Field errors are looked up by the keys "body", "link_url" and "link_label"; any
                // other key is never shown next to a field.
                AqSwitchRow(
                    "Show to owners",
                    active,
                    { active = it },
                    subtitle = "Owners see the newest announcement that is on.",
                    enabled = !busy,
                    icon = AqIcons3.eye,
                )
                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    AqNotice(error, danger = true)
                }
                Spacer(Modifier.height(14.dp))
                // Label choice: new and on is "Publish", new and off is "Save as off", and editing
                // is "Save". The button stays disabled until the body has non-whitespace text.
                AqPrimaryButton(
                    if (editing == null) (if (active) "Publish" else "Save as off") else "Save",
                    onClick = { onSave(body, url, label, active) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && body.isNotBlank(),
                    loading = busy,
                    icon = AqIcons3.check,
                )
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/** Placeholder for the preview banner and the first cards while the list loads. */
@Composable
private fun AnnouncementsSkeleton() {
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        AdminCardSkeleton(height = 96.dp)
        // One 96dp block stands in for the preview banner, and three 150dp blocks stand in for the
        // first cards.
        repeat(3) { AdminCardSkeleton(height = 150.dp) }
    }
}
