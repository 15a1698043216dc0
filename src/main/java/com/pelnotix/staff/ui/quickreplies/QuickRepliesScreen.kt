/*
 * Shows the user's saved quick replies as a numbered, searchable list. The view model's state is
 * collected and filtered by a trimmed query, and one branch is chosen: loading, load error, empty,
 * no match or the list, all inside a pull-to-refresh box. Local state decides what is layered over
 * the screen: a flag for the add sheet, and the reply being edited or deleted. Both sheets use
 * QuickRepliesEditSheet and pass model.add or model.edit a callback that clears that state, so a
 * sheet closes only when the model calls it. Each card numbers its reply by its position in the
 * full list and opens a menu built by QuickRepliesCardMenuContent.
 */
package com.pelnotix.staff.ui.quickreplies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.QuickReply
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.reviews.ReviewsRefreshBox
import com.pelnotix.staff.ui.reviews.ReviewsSnackHost
import com.pelnotix.staff.ui.reviews.ReviewsToastsEffect
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqErrorState
import com.pelnotix.staff.ui.theme.AqFab
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.chatWallpaper
import kotlinx.coroutines.launch

/**
 * Passed as maxLength to the sheet's text field, so enforcing the cap is up to AqTextField.
 */
private const val QUICK_REPLY_MAX = 500

/**
 * Quick replies: a searchable list of saved answers, with bottom sheets for
 * adding and editing and a dialog for deleting.
 */
@Composable
fun QuickRepliesScreen(
    onBack: () -> Unit,
    model: QuickRepliesViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and each
    // new state recomposes the screen.
    val state by model.state.collectAsStateWithLifecycle()

    var showAddSheet by remember { mutableStateOf(false) }
    // A non-null reply opens the edit sheet for it. Setting it back to null closes the sheet.
    // Plain remember does not keep it across activity recreation.
    var editing by remember { mutableStateOf<QuickReply?>(null) }
    // A non-null reply opens the delete confirmation dialog.
    var deleting by remember { mutableStateOf<QuickReply?>(null) }
    // rememberSaveable keeps the query across recreation. The search field's onValueChange caps it
    // at 60 characters.
    var query by rememberSaveable { mutableStateOf("") }

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    ReviewsToastsEffect(model.toasts, snackbarHostState)

    // The query is trimmed once and reused by the filter and the no-match message.
    val q = query.trim()
    val items = state.items
    // Each reply is paired with its 1-based position before filtering, so the numbers stay fixed.
    // For example, if a query over six replies matches only the sixth, the one card still shows 6.
    // The filter passes everything when the query is blank or there are five or fewer replies. The
    // search field is hidden then, so a query left over from a longer list cannot hide replies.
    val filtered =
        items
            .mapIndexed { index, item -> (index + 1) to item }
            .filter { (_, item) ->
                q.isEmpty() || items.size <= 5 || item.text.contains(q, ignoreCase = true)
            }

    // Clears any stale dialog error before opening the add sheet.
    val openAdd = { model.clearDialogError(); showAddSheet = true }

    // The Box lets the FAB and snackbar host overlay the column, each aligned on its own.
    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = "Quick replies",
                onBack = onBack,
                subtitle = when (items.size) {
                    // With no replies, the subtitle describes the feature instead of showing a
                    // count.
                    0 -> "Answers you use often"
                    1 -> "1 saved answer"
                    else -> "${items.size} saved answers"
                },
            )

            // Search is only shown once there are more than five replies.
            if (items.size > 5) {
                // Input is cut to 60 characters before it reaches query.
                AqSearchField(
                    value = query,
                    onValueChange = { query = it.take(60) },
                    placeholder = "Search your replies",
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 6.dp),
                )
            }

            // Pull-to-refresh and the error retry both call model.refresh. state.refreshing drives
            // the indicator.
            ReviewsRefreshBox(
                refreshing = state.refreshing,
                onRefresh = { model.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The order of the branches matters. Loading wins first. A load error is shown
                // only when there are no replies, so a failed refresh with replies already loaded
                // still shows the list.
                when {
                    state.loading ->
                        LoadingScaffold(
                            message = "Loading quick replies…",
                            modifier = Modifier.fillMaxSize(),
                            scrollable = false,
                        )

                    // orEmpty guards the nullable loadError, though this branch needs it non-null.
                    state.loadError != null && items.isEmpty() ->
                        AqErrorState(
                            message = state.loadError.orEmpty(),
                            onRetry = { model.refresh() },
                        )

                    // This branch comes before the no-match branch, so "No replies match" appears
                    // only when replies exist.
                    items.isEmpty() ->
                        ShoppyEmptyState(
                            title = "No quick replies yet",
                            subtitle =
                                "Save answers you send often — pricing, delivery and dispatch are good ones.",
                            actionLabel = "New quick reply",
                            onAction = openAdd,
                            modifier = Modifier.fillMaxSize(),
                        )

                    // This needs more than five replies and a non-blank query, because otherwise
                    // the filter keeps everything.
                    filtered.isEmpty() ->
                        ShoppyEmptyState(
                            title = "No replies match",
                            subtitle = "Nothing saved contains “$q”.",
                            modifier = Modifier.fillMaxSize(),
                        )

                    else ->
                        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                            // weight(1f) makes the list fill the rest of the column. The 96dp
                            // bottom padding lets the last card scroll clear of the FAB.
                            LazyColumn(
                                Modifier.weight(1f),
                                contentPadding = PaddingValues(top = 6.dp, bottom = 96.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // Cards are keyed by reply id, so their remembered menu state
                                // follows the reply while the filter changes. LazyColumn throws if
                                // two replies share an id.
                                items(filtered, key = { it.second.id }) { (position, item) ->
                                    QuickRepliesCard(
                                        number = position,
                                        reply = item,
                                        onEdit = { model.clearDialogError(); editing = item },
                                        onCopy = {
                                            clipboard.setText(AnnotatedString(item.text))
                                            scope.launch {
                                                // showSnackbar suspends until the snackbar is
                                                // dismissed, so it runs in the composition's
                                                // coroutine scope rather than in the click handler.
                                                snackbarHostState.showSnackbar("Copied to clipboard")
                                            }
                                        },
                                        onDelete = { deleting = item },
                                    )
                                }
                            }
                        }
                }
            }
        }

        // The FAB is hidden while loading and when the list is empty, where the empty state offers
        // its own add action.
        if (!state.loading && state.items.isNotEmpty()) {
            AqFab(
                icon = AqIcons3.Plus,
                contentDescription = "New quick reply",
                onClick = openAdd,
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .navigationBarsPadding()
                        .padding(end = 16.dp, bottom = 16.dp),
                label = "New reply",
            )
        }

        // The 72dp bottom padding lifts the snackbar above the FAB.
        ReviewsSnackHost(
            snackbarHostState,
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 72.dp),
        )
    }

    // The sheet closes only through the callback handed to model.add. Until then it stays open and
    // shows state.saveError.
    if (showAddSheet) {
        // initial is empty, and the sheet leaves composition when closed, so each new reply starts
        // from a blank field.
        QuickRepliesEditSheet(
            title = "New quick reply",
            initial = "",
            busy = state.adding,
            error = state.saveError,
            onSave = { text -> model.add(text) { showAddSheet = false } },
            onDismiss = { showAddSheet = false },
        )
    }

    // This sheet also reads state.adding as its busy flag. Its field starts with the reply's
    // current text.
    editing?.let { item ->
        QuickRepliesEditSheet(
            title = "Edit quick reply",
            initial = item.text,
            busy = state.adding,
            error = state.saveError,
            onSave = { text -> model.edit(item, text) { editing = null } },
            onDismiss = { editing = null },
        )
    }

    // The dialog text is clipped at 160 characters. A 200-character reply shows its first 160 plus
    // an ellipsis. A reply of exactly 160 characters is shown whole, with no ellipsis.
    deleting?.let { item ->
        // Only the first 160 characters of the reply are shown in the dialog.
        val shown = item.text.take(160).let { if (item.text.length > 160) "$it…" else it }
        // Confirming calls model.delete with the id and closes the dialog at once, without waiting
        // for a result.
        AqDialog(
            onDismiss = { deleting = null },
            title = "Delete this quick reply?",
            body = shown,
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = {
                model.delete(item.id)
                deleting = null
            },
        )
    }
}

/**
 * One reply as a card. Tapping the card edits it, a numbered pill shows its position, and an
 * overflow menu offers the same callbacks.
 */
@Composable
internal fun QuickRepliesCard(
    number: Int,
    reply: QuickReply,
    onEdit: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
) {
    // The MutableState object itself is kept so the menu content can close the menu. menuOpen
    // below delegates to the same state.
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    AqCard(onClick = onEdit, horizontalPadding = 14.dp, verticalPadding = 14.dp) {
        Row(verticalAlignment = Alignment.Top) {
            // A 30dp pill holding the position number passed in by the caller.
            Box(
                Modifier.size(30.dp).background(Aq.accentSoft, AqShapes.pill),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "$number",
                    style = AqType.badge,
                    color = Aq.accentText,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f).padding(top = 4.dp)) {
                // The text is cut to five lines with an ellipsis, and its style comes from
                // AqType.forText applied to the text itself.
                Text(
                    reply.text,
                    style = AqType.forText(reply.text, AqType.body),
                    color = Aq.text,
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                // The count is String.length, which counts UTF-16 units and includes whitespace.
                Text(
                    "${reply.text.length} characters",
                    style = AqType.caption,
                    color = Aq.textMuted,
                )
            }
            Box {
                AqIconButton(AqIcons3.More, "Reply options", onClick = { menuOpen = true }, tint = Aq.muted)
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    shape = AqShapes.field,
                    containerColor = if (Aq.isDark) Aq.surfaceRaised else Aq.surface,
                ) {
                    // The three callbacks and the shared menu state go to
                    // QuickRepliesCardMenuContent, and its invoke runs inside the dropdown's
                    // content.
                    with(QuickRepliesCardMenuContent(onEdit, onCopy, onDelete, menuOpenState)) { invoke() }
                }
            }
        }
    }
}

/** Add/edit sheet with a live preview of the reply. */
@Composable
private fun QuickRepliesEditSheet(
    title: String,
    initial: String,
    busy: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The remember call has no key, so initial is read only on first composition. Later changes to
    // initial do not reset the field while the sheet stays composed.
    val textState = remember { mutableStateOf(initial) }
    var text by textState

    // Swipe or outside dismissal is ignored while busy, so the sheet stays up until the save in
    // progress ends.
    AqBottomSheet(onDismiss = { if (!busy) onDismiss() }, title = title) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            AqTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = "Type the answer you use often",
                error = error,
                singleLine = false,
                minLines = 4,
                maxLines = 8,
                maxLength = QUICK_REPLY_MAX,
            )
            // The preview is built only for non-blank text.
            if (text.isNotBlank()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    "Preview",
                    style = AqType.fieldLabel,
                    color = Aq.muted,
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                )
                // Content is aligned to the end edge over the chat wallpaper. The preview gets
                // textState, so it reads the live text.
                BoxWithConstraints(
                    Modifier
                        .fillMaxWidth()
                        .background(Aq.wallpaper, AqShapes.card)
                        .chatWallpaper()
                        .padding(12.dp),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    with(QuickRepliesEditSheetContent(textState)) { invoke() }
                }
            }
            Spacer(Modifier.height(20.dp))
            // The saved value is trimmed, so "  hi  " is saved as "hi". The busy check stops
            // repeat taps while a save is running. The enabled flag blocks text that is blank
            // after trimming.
            AqPrimaryButton(
                text = "Save",
                onClick = {
                    val value = text.trim()
                    if (!busy && value.isNotEmpty()) onSave(value)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = text.trim().isNotEmpty(),
                loading = busy,
            )
        }
    }
}
