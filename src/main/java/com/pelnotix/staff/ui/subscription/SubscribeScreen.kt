/*
 * Renders the subscription screen for a business account, reading a single state object from
 * SubscribeViewModel plus the account name from the app store, and sending every user action back
 * to the model. The top-level composable picks, item by item inside one LazyColumn, between
 * loading skeletons, a full error state, and the loaded content: hero status, payment
 * instructions, either the pending-request card or the request form, then a paged history list.
 * The helper composables below take plain values and callbacks and keep no state of their own.
 * Snackbars come from two sources: local confirmations and the model's toasts flow. The two
 * confirmation dialogs are driven by local remember flags.
 */
package com.pelnotix.staff.ui.subscription

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.pelnotix.staff.data.SubscriptionEntry
import com.pelnotix.staff.data.SubscriptionInfo
import com.pelnotix.staff.getApp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqDestructiveButton
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqEmpty
import com.pelnotix.staff.ui.theme.AqErrorState
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqLoadMore
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerList
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.util.Fmt
import java.io.File
import kotlinx.coroutines.launch

/**
 * Subscribe screen: payment instructions, request form with proof upload, pending card with
 * cancel confirm, history. [onBack] is null when forced (no back). [onSignOut] only appears on
 * the forced (no-back) variant.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscribeScreen(onBack: (() -> Unit)?, onSignOut: () -> Unit, model: SubscribeViewModel = viewModel()) {
    val context = LocalContext.current
    val view = LocalView.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val s by model.state.collectAsStateWithLifecycle()
    val account by getApp(context).store.accountFlow.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // A missing back callback marks the forced variant, which changes the top bar title, shows the
    // sign-out action and alters the hero headline for users who have never subscribed.
    val forced = onBack == null

    // Dialog visibility is kept in the composable, not the model, so it resets when the screen
    // leaves composition.
    var confirmCancel by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }

    // A blank business name becomes null, so the top bar gets no subtitle rather than an empty
    // one.
    val busiName = account?.business?.name?.takeIf { it.isNotBlank() }

    // Keyed on Unit, so the toasts flow is collected once for the life of this composition;
    // showSnackbar suspends until the snackbar is dismissed, so messages that arrive together are
    // shown one after another rather than replacing each other.
    LaunchedEffect(Unit) { model.toasts.collect { snackbar.showSnackbar(it) } }

    // Photo picker for the payment screenshot, images only.
    val pickProof = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) model.pickProof(uri)
    }
    // Launching the picker is wrapped so that any exception thrown while starting it becomes a
    // snackbar instead of crashing the screen; a null uri from the picker, meaning the user backed
    // out, is simply ignored above.
    val onPick: () -> Unit = {
        try {
            pickProof.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } catch (_: Exception) {
            scope.launch { snackbar.showSnackbar("Could not open the photo picker.") }
        }
    }

    // Captured once into a local val so the null checks below smart-cast it for the whole list
    // builder.
    val sub = s.sub
    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = if (forced) "Subscribe to continue" else "Subscription",
                subtitle = busiName,
                onBack = onBack,
                actions = {
                    if (forced) {
                        AqIconButton(AqIcons3.Logout, "Sign out", { confirmSignOut = true })
                    }
                },
            )

            // Pull-to-refresh wraps the list and its indicator follows s.refreshing; imePadding
            // lifts the content above the keyboard while the note field is focused.
            PullToRefreshBox(
                isRefreshing = s.refreshing,
                onRefresh = { AqHaptics.tap(view); model.refresh() },
                modifier = Modifier.fillMaxSize().imePadding(),
            ) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 40.dp),
                ) {
                    // Skeletons appear only while there is no data at all; when data is already
                    // loaded and a refresh runs, the old content stays on screen and only the pull
                    // indicator shows progress.
                    if (sub == null && s.loading) {
                        item("skel-hero") { SubscribeHeroSkeleton() }
                        item("skel-card-1") { SubscribeCardSkeleton() }
                        item("skel-card-2") { SubscribeCardSkeleton() }
                    } else if (sub == null) {
                        // With no data and loading finished, the whole body becomes one error
                        // state; a null error message falls back to the generic text.
                        item("error") {
                            AqErrorState(
                                message = s.error ?: "Couldn't load your subscription. Try again in a moment.",
                                onRetry = { model.refresh() },
                            )
                        }
                    } else {
                        // When data exists but the last load failed, the error is shown as a
                        // notice above the stale content instead of replacing it.
                        s.error?.let { err ->
                            item("notice") { AqNotice(err) }
                        }
                        item("hero") { SubscribeHero(sub, forced) }
                        // This is the same enabled-and-not-none test SubscribeHero uses for its
                        // active flag, so the hero and the cards below stay in step; failing it
                        // shows only the off card.
                        if (sub.enabled && sub.status != "none") {
                            // Instructions are trimmed before the empty check, so whitespace-only
                            // text hides the pay card, and the copied text is the trimmed version.
                            val instructions = sub.instructions?.trim().orEmpty()
                            if (instructions.isNotEmpty()) {
                                item("pay") {
                                    SubscribePayCard(instructions) {
                                        // Copying puts the text on the clipboard, gives a haptic
                                        // tap and confirms with a local snackbar, in that order.
                                        clipboard.setText(AnnotatedString(instructions))
                                        AqHaptics.tap(view)
                                        scope.launch { snackbar.showSnackbar("Payment details copied.") }
                                    }
                                }
                            }
                            val pending = sub.pendingRequest
                            // Only one of the pending card and the request form is ever shown:
                            // while a request is waiting, no second one can be started from this
                            // screen.
                            if (pending != null) {
                                item("pending") {
                                    // s.cancelling drives the button's loading state here, because
                                    // the confirmation dialog closes as soon as the cancel is
                                    // confirmed.
                                    SubscribePendingCard(pending.createdAt, pending.note, s.cancelling) {
                                        confirmCancel = true
                                    }
                                }
                            } else {
                                item("form") {
                                    // The form is stateless; note text, errors, proof file path
                                    // and busy flags all live in the model's state, and each edit
                                    // goes back through the callbacks.
                                    SubscribeRequestForm(
                                        info = sub,
                                        note = s.note,
                                        noteError = s.noteError,
                                        formError = s.formError,
                                        proofPath = s.proofPath,
                                        proofPending = s.proofPreparing,
                                        submitting = s.sending,
                                        onNote = model::onNoteChange,
                                        onPick = onPick,
                                        onRemoveProof = model::removeProof,
                                        onSubmit = { AqHaptics.tap(view); model.send() },
                                    )
                                }
                            }
                        } else {
                            // Subscriptions are off. The hero already explains it, no CTA needed.
                            item("off") { SubscribeOffCard() }
                        }

                        // History: hydrate skeleton -> failure-with-reload -> empty -> rows.
                        item("hist-header") {
                            Text(
                                "History",
                                modifier = Modifier.padding(horizontal = 32.dp, vertical = 10.dp).semantics { heading() },
                                style = AqType.headline,
                                color = Aq.text,
                            )
                        }
                        // Read into a local so the null check below smart-casts it inside the item
                        // lambda.
                        val historyError = s.historyError
                        // Branch order matters: not yet loaded wins, then a failure with no rows,
                        // then an empty list, then rows. A load error that arrives while some rows
                        // are already shown falls through to the rows branch and is passed to
                        // AqLoadMore instead of hiding the list.
                        if (!s.historyLoaded) {
                            item("hist-skel") {
                                Column(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
                                    Text("Loading history", style = AqType.caption, color = Aq.muted)
                                    AqShimmerList(count = 3)
                                }
                            }
                        } else if (s.history.isEmpty() && historyError != null) {
                            item("hist-error") {
                                AqErrorState(
                                    message = historyError,
                                    onRetry = { model.reloadHistory() },
                                    retryLabel = "Reload history",
                                )
                            }
                        } else if (s.history.isEmpty()) {
                            item("hist-empty") {
                                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                                    AqEmpty(
                                        icon = AqIcons3.DocumentText,
                                        title = "No requests yet. Your payment history will show here.",
                                    )
                                }
                            }
                        } else {
                            for (entry in s.history) {
                                // Each row is keyed by its entry id, so ids must be unique across
                                // all loaded pages; LazyColumn rejects a key that is used twice.
                                item("hist-${entry.id}") { SubscribeHistoryRow(entry) }
                            }
                            // The load-more footer exists only while the model reports more pages;
                            // hasMore is passed as true because this branch already checked it.
                            if (s.historyHasMore) {
                                item("hist-more") {
                                    AqLoadMore(
                                        loading = s.historyLoadingMore,
                                        hasMore = true,
                                        error = s.historyError,
                                        onMore = { model.loadMoreHistory() },
                                    )
                                }
                            }
                        }
                    }
                    // This spacer is added in every state, so the last item can scroll clear of
                    // the navigation bar and the floating snackbar.
                    item("nav-space") { Spacer(Modifier.navigationBarsPadding().height(96.dp)) }
                }
            }
        }

        // Floating snackbar above the bottom navigation inset.
        AqSnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 16.dp))
    }

    // Confirming hides the dialog first and then starts the cancel in the model; dismissing only
    // hides it.
    if (confirmCancel) {
        AqDialog(
            title = "Cancel this request?",
            body = "The owner will not see it any more. You can send a new one afterwards.",
            confirmLabel = "Cancel request",
            destructive = true,
            onConfirm = {
                confirmCancel = false
                model.cancelPending()
            },
            onDismiss = { confirmCancel = false },
            busy = s.cancelling,
            dismissLabel = "Keep it",
        )
    }
    // Sign-out is confirmed here, and the actual sign-out is handed to the caller's callback.
    if (confirmSignOut) {
        AqDialog(
            title = "Sign out?",
            body = "You can sign in again any time with your email and password.",
            confirmLabel = "Sign out",
            destructive = true,
            onConfirm = {
                confirmSignOut = false
                onSignOut()
            },
            onDismiss = { confirmSignOut = false },
        )
    }
}

// region Card frame

@Composable
internal fun SubscribeCard(content: @Composable ColumnScope.() -> Unit) {
    // The first padding is outer spacing around the card shape and the second is the inner space
    // inside it; swapping their order would put the content against the card edge.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .aqCard(AqShapes.card)
            .padding(16.dp),
    ) { content() }
}

// endregion

// region Hero / status

@Composable
internal fun SubscribeHero(sub: SubscriptionInfo, forced: Boolean) {
    // The headline and detail come from a fixed chain: not in use, active, grace, ended with a
    // known end date, and otherwise never subscribed. The first branch that matches wins.
    val status = sub.status
    val active = sub.enabled && status != "none"
    var headline: String
    var detail: String
    if (!active) {
        headline = "Not used"
        detail = "Your business does not use subscriptions."
    } else if (sub.isActive) {
        headline = "Active"
        val until = subscribeDate(sub.until)
        // With daysLeft 0 or below the detail says today is the last day; with 5 it reads the end
        // date plus subscribeDays(5) left; with null only the end date is shown.
        val d = sub.daysLeft
        detail = when {
            d == null -> "Until $until"
            d <= 0 -> "Until $until \u00b7 today is the last day"
            else -> "Until $until \u00b7 ${subscribeDays(d)} left"
        }
    } else if (sub.isGrace) {
        headline = "Grace period"
        // A null grace count is treated as 0, so it produces the last-day-of-grace wording.
        val g = sub.graceDaysLeft ?: 0
        val endedOn = subscribeDate(sub.until)
        detail = if (g <= 0) "Ended on $endedOn \u00b7 today is the last day of grace" else "Ended on $endedOn \u00b7 ${subscribeDays(g)} of grace left"
    } else if (!sub.until.isNullOrBlank()) {
        headline = "Your subscription has ended"
        detail = "Ended on ${subscribeDate(sub.until)}. Renew it to keep chatting."
    } else {
        // Only the never-subscribed headline changes with the forced flag; the detail text is the
        // same in both variants.
        headline = if (forced) "Subscribe to start chatting" else "Not subscribed yet"
        detail = "Pay the owner, then send a request below. Chats open as soon as the owner approves it."
    }
    // subscribePrice may return null, and then the price row below is left out.
    val price = subscribePrice(sub.amount, sub.currency)

    AqHeroCard(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Your subscription", Modifier.weight(1f), style = AqType.subhead, color = Aq.onHeroMuted)
            // The status tag is optional; when subscribeStatusTag returns null the row holds only
            // the label.
            subscribeStatusTag(sub)?.let { AqTag(it.label, tone = it.tone) }
        }
        Spacer(Modifier.height(8.dp))
        Text(headline, style = AqType.titleMedium, color = Aq.onHero, modifier = Modifier.semantics { heading() })
        Spacer(Modifier.height(4.dp))
        Text(detail, style = AqType.callout, color = Aq.onHeroMuted)
        // The price row checks only sub.enabled, not the status, so an enabled business whose
        // status is none still shows the price under the not-used headline.
        if (price != null && sub.enabled) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(price, style = AqType.stat, color = Aq.onHero)
                Spacer(Modifier.width(6.dp))
                Text(
                    "for ${subscribeDays(sub.periodDays)}",
                    style = AqType.callout,
                    color = Aq.onHeroMuted,
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
        }
    }
}

@Composable
private fun SubscribeOffCard() {
    // Shown in place of the pay card and the form whenever the screen treats subscriptions as not
    // in use.
    SubscribeCard {
        Text(
            "Subscriptions are not turned on for your business, so your owner does not need to subscribe.",
            style = AqType.callout,
            color = Aq.textMuted,
        )
    }
}

// endregion

// region Payment instructions

@Composable
internal fun SubscribePayCard(instructions: String, onCopy: () -> Unit) {
    SubscribeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(icon = AqIcons3.Info, tone = AqTone.Info)
            Spacer(Modifier.width(12.dp))
            Text("How to pay", Modifier.weight(1f), style = AqType.headline, color = Aq.text)
            // The copy action is passed in from the caller, which owns the clipboard, haptic
            // feedback and snackbar.
            AqGhostButton("Copy", onClick = onCopy, icon = AqIcons3.Copy)
        }
        Spacer(Modifier.height(8.dp))
        Text(instructions, style = AqType.body, color = Aq.text)
        Spacer(Modifier.height(10.dp))
        // Platform reminder: the app takes no money.
        Text(
            "Nothing is charged in the app. You pay the owner directly, then tell them here.",
            style = AqType.rowSubtitle,
            color = Aq.textMuted,
        )
    }
}

// endregion

// region Pending request

@Composable
internal fun SubscribePendingCard(createdAt: String?, note: String?, cancelling: Boolean, onCancel: () -> Unit) {
    // A parsed time of zero or below is treated as no date, so the title falls back to plain
    // Request sent without a relative time.
    val sent = Fmt.parseIso(createdAt)
    val ago = if (sent > 0) Fmt.ago(sent) else ""
    SubscribeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(icon = AqIcons3.Clock, tone = AqTone.Warning)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(if (ago.isEmpty()) "Request sent" else "Request sent $ago", style = AqType.rowTitleStrong, color = Aq.text)
                Text("Waiting for the owner", style = AqType.rowSubtitle, color = Aq.muted)
            }
            AqTag("Waiting", tone = AqTone.Warning)
        }
        // A null or blank note hides the note box entirely rather than showing an empty strip.
        if (!note.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                note,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AqShapes.field)
                    .background(Aq.surfaceSunken)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                style = AqType.callout,
                color = Aq.text,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "You will get a notification when the owner approves or declines it.",
            style = AqType.rowSubtitle,
            color = Aq.textMuted,
        )
        Spacer(Modifier.height(10.dp))
        // This button only raises the confirmation; the cancel itself starts from the dialog in
        // SubscribeScreen.
        AqDestructiveButton(
            "Cancel request",
            onClick = onCancel,
            loading = cancelling,
            icon = AqIcons3.Close,
            fullWidth = true,
        )
    }
}

// endregion

// region Request form

@Composable
internal fun SubscribeRequestForm(
    info: SubscriptionInfo,
    note: String,
    noteError: String?,
    formError: String?,
    proofPath: String?,
    proofPending: Boolean,
    submitting: Boolean,
    onNote: (String) -> Unit,
    onPick: () -> Unit,
    onRemoveProof: () -> Unit,
    onSubmit: () -> Unit,
) {
    // The price, when available, is put into the intro sentence; otherwise the sentence leaves out
    // the amount.
    val price = subscribePrice(info.amount, info.currency)
    SubscribeCard {
        Text("Send a payment request", style = AqType.headline, color = Aq.text, modifier = Modifier.semantics { heading() })
        Spacer(Modifier.height(2.dp))
        Text(
            if (price != null) "After you pay $price, tell the owner here. A screenshot of the payment helps them find it."
            else "After you pay, tell the owner here. A screenshot of the payment helps them find it.",
            style = AqType.rowSubtitle,
            color = Aq.muted,
        )

        Spacer(Modifier.height(14.dp))
        // The note field locks while a send is running and caps input at the model's NOTE_MAX;
        // noteError comes back from the model's own validation.
        AqTextField(
            value = note,
            onValueChange = onNote,
            label = "Note (optional)",
            placeholder = "e.g. Paid with JazzCash, reference 12345",
            enabled = !submitting,
            maxLength = SubscribeViewModel.NOTE_MAX,
            error = noteError,
            singleLine = false,
            minLines = 2,
            maxLines = 5,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )

        Spacer(Modifier.height(12.dp))
        // A non-null proofPath means the screenshot has already been prepared into a local file,
        // and the preview loads straight from that path.
        if (proofPath != null) {
            // Preview of the prepared screenshot from its local file.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(AqShapes.field)
                    .background(Aq.surfaceSunken)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = File(proofPath),
                    contentDescription = "Payment screenshot",
                    modifier = Modifier.size(64.dp).clip(AqShapes.tile),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Screenshot added", style = AqType.rowTitle, color = Aq.text)
                    Text(
                        "Location and camera details were removed.",
                        style = AqType.rowSubtitle,
                        color = Aq.muted,
                    )
                }
                // Removal is blocked while submitting, so the attached file cannot change during a
                // send.
                AqIconButton(AqIcons3.Close, contentDescription = "Remove screenshot", onClick = onRemoveProof, tint = Aq.muted, enabled = !submitting)
            }
        } else {
            // While the picture is being prepared the add button shows its loading state and stays
            // disabled, and it is also disabled during a send.
            AqSecondaryButton(
                text = if (proofPending) "Preparing picture" else "Add payment screenshot",
                onClick = onPick,
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting && !proofPending,
                loading = proofPending,
                icon = AqIcons3.Image,
            )
        }

        // formError is shown in a danger notice just above the send button, separate from the note
        // field's own error.
        formError?.let {
            Spacer(Modifier.height(10.dp))
            AqNotice(it, danger = true)
        }

        Spacer(Modifier.height(14.dp))
        // Disabled while the screenshot is still being prepared.
        AqPrimaryButton(
            text = if (submitting) "Sending" else "Send request",
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !proofPending,
            loading = submitting,
            icon = AqIcons3.Send,
        )
    }
}

// endregion

// region History row

@Composable
internal fun SubscribeHistoryRow(entry: SubscriptionEntry) {
    // The icon follows the entry kind, the tone follows the review status, and any kind or status
    // not listed falls to the default branch.
    val tag = subscribeEntryTag(entry)
    val icon = when (entry.kind) {
        "manual_end" -> AqIcons3.MinusCircle
        "manual_extend" -> AqIcons3.CheckCircle
        else -> AqIcons3.Upload
    }
    val iconTone = when (entry.status) {
        "pending" -> AqTone.Warning
        "rejected" -> AqTone.Danger
        "approved" -> AqTone.Success
        else -> AqTone.Neutral
    }
    // The detail parts are built in order and joined with a middle dot. For example, a request
    // with both period dates and a price reads start to end, then the price; a manual end shows
    // only its end date; with a date missing, a positive periodDays gives a length instead.
    val detail = buildList {
        val s = subscribeDate(entry.periodStart, false)
        val e = subscribeDate(entry.periodEnd)
        if (entry.kind == "manual_end") {
            if (e.isNotEmpty()) add("Ended on $e")
        } else if (s.isNotEmpty() && e.isNotEmpty()) {
            add("$s to $e")
        } else {
            // A zero, negative or null day count adds nothing, so the detail may end up with only
            // the price or be empty.
            entry.periodDays?.takeIf { it > 0 }?.let { add(subscribeDays(it)) }
        }
        subscribePrice(entry.amount, entry.currency)?.let { add(it) }
    }
    // An unparsable creation time gives an empty day label, and the caption line is then skipped.
    val day = Fmt.parseIso(entry.createdAt).let { if (it > 0) Fmt.dayLabel(it) else "" }

    SubscribeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(icon = icon, tone = iconTone)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(subscribeEntryKind(entry), style = AqType.rowTitle, color = Aq.text)
                if (detail.isNotEmpty()) {
                    Text(detail.joinToString(" \u00b7 "), style = AqType.rowSubtitle, color = Aq.muted)
                }
                if (day.isNotEmpty()) {
                    Text(day, style = AqType.caption, color = Aq.textMuted)
                }
            }
            Spacer(Modifier.width(8.dp))
            AqTag(tag.label, tone = tag.tone)
        }
        entry.note?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            // Only request entries, the ones the user sent, are labelled as the user's own note;
            // other kinds get a neutral label.
            val requesterSent = entry.kind == "request"
            Text(
                if (requesterSent) "Your note: $it" else "Note: $it",
                style = AqType.rowSubtitle,
                color = Aq.muted,
            )
        }
        // The owner's review note is shown in the danger text colour only on rejected entries and
        // in muted text otherwise.
        entry.reviewNote?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(4.dp))
            Text(
                "Owner: $it",
                style = AqType.rowSubtitle,
                color = if (entry.status == "rejected") Aq.dangerText else Aq.muted,
            )
        }
    }
}

// endregion

// region Skeletons

@Composable
private fun SubscribeHeroSkeleton() {
    // Stands in for the hero card while the first load runs, using the same outer padding and the
    // large card shape.
    AqShimmerBlock(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).height(168.dp), shape = AqShapes.cardLarge)
}

@Composable
private fun SubscribeCardSkeleton() {
    // Uses the same padding and card modifier chain as SubscribeCard, so the placeholder sits
    // where a real card will appear.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .aqCard(AqShapes.card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Three bars of falling width (half, nine-tenths, seven-tenths) mimic a title line
        // followed by two text lines.
        AqShimmerBlock(Modifier.fillMaxWidth(0.5f).height(16.dp))
        AqShimmerBlock(Modifier.fillMaxWidth(0.9f).height(12.dp))
        AqShimmerBlock(Modifier.fillMaxWidth(0.7f).height(12.dp))
    }
}

// endregion
