/*
 * Renders the owner's staff subscription screen from the view model's state and account flows.
 * Settings are held twice: `saved` is the stored version shown in the hero and top bar, and
 * `draft` is the editable copy. `model.hasChanges()` compares them and drives the back handler,
 * subtitle and save bar. The save bar routes turning on or off through confirmation dialogs, and
 * every other change saves directly. `state.sheet` decides whether the per-staff sheet is shown,
 * and the sheet keeps its own local mode, day count and note. `ownerSubCleanAmount` normalises
 * typed amounts before they reach the draft.
 */
package com.pelnotix.staff.ui.owner

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.SubscriptionCounts
import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDestructiveButton
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSkeletonRow
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqStatTile
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqGlass
import com.pelnotix.staff.ui.thread.PhotoViewer
import kotlin.ranges.coerceIn
import kotlin.text.isBlank
import kotlin.text.take

/** Staff subscription settings: summary hero, settings form, staff list, per-staff sheet and a
 *  save bar. Back asks before discarding unsaved changes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerSubscriptionScreen(onBack: () -> Unit, onOpenRequests: () -> Unit) {
    // `viewModel()` scopes the model to the nearest ViewModelStoreOwner, so its state outlives
    // recompositions and configuration changes, unlike the `remember` flags below.
    val model = viewModel<OwnerSubscriptionViewModel>()
    // Collection pauses while the lifecycle is below STARTED, so the screen stops reacting to
    // updates in the background and resumes with the latest value.
    val state by model.state.collectAsStateWithLifecycle()
    val account by model.account.collectAsStateWithLifecycle()
    val view = LocalView.current
    val host = remember { SnackbarHostState() }
    // Dialog flags use plain `remember`, so an open dialog is lost if the composition is
    // recreated. Only the flags live here; the data they confirm stays in the model.
    var showTurnOn by remember { mutableStateOf(false) }
    var showTurnOff by remember { mutableStateOf(false) }
    var showDiscard by remember { mutableStateOf(false) }
    // Payment proof shown full screen: image URL and the staff member's name.
    var proof by remember { mutableStateOf<Pair<String, String>?>(null) }

    // The effect is keyed on `Unit`, so it starts once per entry into composition. `showSnackbar`
    // suspends until the message is dismissed, so toasts queue and show one at a time.
    LaunchedEffect(Unit) { model.toasts.collect { host.showSnackbar(it) } }

    // Recomputed on every recomposition. The same value gates the system back handler, the top-bar
    // back arrow, the subtitle and the save button's enabled state.
    val dirty = model.hasChanges()
    // System back must not silently discard unsaved changes.
    BackHandler(enabled = dirty) { showDiscard = true }

    // Both values are nullable. The settings section and the save bar need both, while the hero
    // needs only `saved`.
    val saved = state.saved
    val draft = state.draft
    // Falls back to the account's request counts until the screen has its own count.
    val pendingRequests = state.pendingRequests.takeIf { it >= 0 }
        ?: account?.requests?.subscription ?: 0

    // `imePadding` on the outer column shrinks the whole layout above the keyboard, so the sticky
    // save bar rises with it.
    Column(
        Modifier.fillMaxSize().background(Aq.sand).imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back arrow follows the same rule as `BackHandler`: with unsaved edits it opens the
        // discard dialog instead of leaving.
        AqTopBar(
            title = "Staff subscription",
            onBack = { if (dirty) showDiscard = true else onBack() },
            subtitle = when {
                // Order matters: unsaved edits take priority, so an enabled subscription with
                // edits reads "Unsaved changes", not "On". With no saved settings the subtitle is
                // omitted.
                dirty -> "Unsaved changes"
                saved?.enabled == true -> "On"
                saved != null -> "Off"
                else -> null
            },
        )

        // `weight(1f)` gives the refreshable content all the height left between the top bar and
        // the save bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The spinner follows `state.refreshing` and not the local call, so it stays visible
            // until the model reports the refresh finished.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { AqHaptics.tap(view); model.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The hero needs saved settings. Otherwise an error card appears only once
                    // loading has stopped, so a retry in flight does not flash the error.
                    if (saved != null) {
                        OwnerSubHero(saved, state.counts)
                    } else {
                        // Without settings there is nothing to edit; a failed load offers a retry.
                        state.error?.takeIf { !state.loading }?.let {
                            // Retry calls `load()`, not `refresh()`, because there are no settings
                            // yet to refresh.
                            OwnerErrorState("Could not load the subscription", it, { model.load() })
                        }
                    }

                    // The form is shown only when both the saved and draft settings exist,
                    // matching the save bar condition below.
                    if (draft != null && saved != null) {
                        SubscriptionSettingsSection(draft, saved, model, view)
                    }

                    // The pair is null when there are no pending requests. For example, a count of
                    // 0 passes null, while 3 passes `3 to onOpenRequests`.
                    var requests: Pair<Int, () -> Unit>? = pendingRequests.takeIf { it > 0 }?.let {
                        it to onOpenRequests
                    }
                    OwnerRequestsEntryRow(requests, Modifier.padding(top = 12.dp))

                    // The staff error is passed only while the list is empty, so a failed refresh
                    // with rows already loaded keeps showing those rows.
                    OwnerSubStaffCard(
                        loading = state.loading,
                        error = state.staffError.takeIf { state.staff.isEmpty() },
                        rows = state.staff,
                        onOpen = { row -> model.openStaff(row) },
                        onRetry = { model.refresh() },
                    )
                }
            }
            // The snackbar host is aligned inside the weighted Box, so messages sit just above the
            // save bar rather than over it.
            var snackModifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)
            AqSnackbarHost(host, snackModifier)
        }

        // Sticky save bar below the scrolling content; the parent takes the IME inset so the
        // keyboard does not cover it.
        if (draft != null && saved != null) {
            // `navigationBarsPadding` keeps the button clear of the system navigation bar. The
            // glass background with a top border separates the bar from the scrolling content.
            var saveModifier = Modifier.fillMaxWidth()
                .aqGlass(topBorder = true)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp)
            Column(
                saveModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Turning on or off is checked before plain dirtiness, because those saves need
                // confirmation first.
                val turningOn = model.turnsOn()
                val turningOff = model.turnsOff()
                // For example, a draft that switches `enabled` from false to true reads "Save and
                // turn on". A price edit on an enabled subscription reads "Save changes".
                val label = when {
                    turningOn -> "Save and turn on"
                    turningOff -> "Save and turn off"
                    dirty -> "Save changes"
                    else -> "No changes"
                }
                var saving = state.saving
                var leadingIcon: ImageVector? = null
                // The check icon appears only when there is something to save.
                if (dirty) leadingIcon = AqIcons3.check
                // Disabled when nothing changed, so "No changes" cannot be tapped. `loading`
                // mirrors `state.saving` while the request runs.
                AqPrimaryButton(
                    text = label,
                    onClick = {
                        when {
                            turningOn -> {
                                // The confirmation opens only if `checkForm()` returns true.
                                // Otherwise the click does nothing further here.
                                if (model.checkForm()) showTurnOn = true
                            }
                            // Turning off always asks first, whatever else changed.
                            turningOff -> showTurnOff = true
                            else -> model.save()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = dirty,
                    loading = saving,
                    icon = leadingIcon,
                )
            }
        }
    }

    // Confirmation before turning the subscription on.
    if (showTurnOn) {
        // Falls back to 0 expired staff when counts have not loaded. The value is passed to
        // `ownerV3TurnOnCopy` to build the dialog text.
        val expired = state.counts?.expired ?: 0
        val copy = ownerV3TurnOnCopy(expired)
        // The dialog is closed before `save()` runs, so it does not stay open while the request is
        // in flight. The save bar's loading state shows progress instead.
        OwnerConfirmDialog(
            title = "Turn on staff subscription?",
            message = copy,
            confirmLabel = "Turn on",
            onConfirm = {
                showTurnOn = false
                AqHaptics.confirm(view)
                model.save()
            },
            onDismiss = { showTurnOn = false },
        )
    }
    // Turning off is styled as destructive. Confirming saves the whole draft, including any other
    // edits.
    if (showTurnOff) {
        var message = "Everyone can chat again right away. Their dates are kept if you turn it on later."
        OwnerConfirmDialog(
            title = "Turn off staff subscription?",
            message = message,
            confirmLabel = "Turn off",
            onConfirm = { showTurnOff = false; model.save() },
            onDismiss = { showTurnOff = false },
            destructive = true,
        )
    }
    // Confirming calls `discard()` before `onBack()`, so the model handles the unsaved draft
    // before the screen leaves.
    if (showDiscard) {
        var title = "Discard changes?"
        var message = "You changed the subscription settings but did not save them."
        OwnerConfirmDialog(
            title = title,
            message = message,
            confirmLabel = "Discard",
            onConfirm = {
                showDiscard = false
                model.discard()
                onBack()
            },
            onDismiss = { showDiscard = false },
            destructive = true,
        )
    }

    // Management sheet for one staff member.
    state.sheet?.let { sheet ->
        val currentPeriod = saved?.periodDays ?: 30
        // The sheet is shown while `state.sheet` is non-null. Its default day count uses the saved
        // period, or 30 days when no settings are loaded.
        OwnerStaffSubSheetView(
            sheet = sheet,
            periodDays = currentPeriod,
            onClose = { model.closeStaff() },
            onExtend = { days, note, done -> model.extend(days, note, done) },
            onEnd = { done -> model.end(done) },
            onMore = { model.moreLedger() },
            onClearError = { model.clearSheetError() },
            onProof = { url -> proof = url to sheet.row.user.name },
        )
    }
    // The pair is destructured into the image URL and the staff name used as the caption. Setting
    // `proof` back to null closes the viewer.
    proof?.let { (url, name) ->
        PhotoViewer(imageUrls = url, onDismiss = { proof = null }, caption = name)
    }
}

/** Keeps digits and one decimal separator (written as '.') with at most two decimals, capped at
 *  10 characters. */
internal fun ownerSubCleanAmount(raw: String): String {
    // The input is scanned left to right. Only digits and the first '.' or ',' survive, with the
    // comma written as '.'. Any later separator, minus sign, space or letter is dropped.
    val out = StringBuilder()
    var seenDot = false
    var decimals = 0
    for (c in raw) {
        if (c.isDigit()) {
            if (seenDot) {
                // Digits beyond two decimals are skipped, not rounded. For example, "1,234.567"
                // becomes "1.23": the comma becomes the dot, 2 and 3 are kept, and 4, the second
                // dot, 5, 6 and 7 are dropped.
                if (decimals >= 2) continue
                decimals++
            }
            out.append(c)
        } else if ((c == '.' || c == ',') && !seenDot) {
            out.append('.')
            seenDot = true
        }
    }
    // The 10-character cap is applied after cleaning. For example, "123456789012" gives
    // "1234567890", and "12.50" is kept whole. Empty or letter-only input gives "". A leading
    // separator stays, so ".5" stays ".5".
    return out.toString().take(10)
}

/** The summary hero: status, price line and the staff counters. */
@Composable
internal fun OwnerSubHero(
    saved: SubscriptionSettings,
    counts: SubscriptionCounts?,
    modifier: Modifier = Modifier,
) {
    // The hero shows only saved settings, never the draft, so it reflects what staff currently
    // see.
    AqHeroCard(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(
            "Staff subscription",
            color = Aq.onHeroMuted,
            style = AqType.overline,
        )
        Spacer(Modifier.height(4.dp))
        var status = if (saved.enabled) "On" else "Off"
        Text(status, color = Aq.onHero, style = AqType.greeting)
        Spacer(Modifier.height(2.dp))
        // An empty formatted amount selects the period-only line below instead of "amount for
        // period".
        val amount = ownerV3Money(saved.amount, saved.currency)
        // Three cases: enabled with a price, enabled without one, or off. When off, a pitch
        // sentence is shown instead of prices.
        if (saved.enabled && amount.isNotEmpty()) {
            Text(
                "$amount for ${ownerV3Days(saved.periodDays)}",
                color = Aq.onHeroMuted,
                style = AqType.callout,
            )
        } else if (saved.enabled) {
            Text(
                "${ownerV3Days(saved.periodDays)} per payment",
                color = Aq.onHeroMuted,
                style = AqType.callout,
            )
        } else {
            Text(
                "Charge your staff a fee to use the app. You approve every payment yourself.",
                color = Aq.onHeroMuted,
                style = AqType.callout,
            )
        }

        // Counters are shown only once counts exist. The hero still renders without them.
        if (counts != null) {
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AqStatTile("Active", counts.active.toString(), Modifier.weight(1f))
                AqStatTile("Grace", counts.grace.toString(), Modifier.weight(1f))
                // When the subscription is off, the Expired tile carries the caption "if turned
                // on", marking the number as hypothetical.
                AqStatTile(
                    "Expired", counts.expired.toString(), Modifier.weight(1f),
                    caption = if (saved.enabled) null else "if turned on",
                )
            }
        }
    }
}

/** Staff list with each member's subscription state; a row opens that member's sheet. */
@Composable
internal fun OwnerSubStaffCard(
    loading: Boolean,
    error: String?,
    rows: List<StaffRow>,
    onOpen: (StaffRow) -> Unit,
    onRetry: () -> Unit,
) {
    // The skeleton appears only on a first load with no rows. A reload with rows present keeps
    // showing the existing list.
    if (loading && rows.isEmpty()) {
        AqCard(verticalPadding = 16.dp, content = {
            repeat(3) { AqSkeletonRow(height = 36.dp) }
        })
    } else if (rows.isEmpty()) {
        // An empty list shows the error card if an error was passed. Otherwise it shows the "No
        // staff yet." placeholder.
        if (error != null) {
            OwnerErrorCard("Could not load your staff", error, onRetry)
        } else {
            AqCard(
                verticalPadding = 16.dp,
                content = {
                    Text("No staff yet.", color = Aq.muted, style = AqType.callout)
                },
            )
        }
    } else {
        AqCard(
            verticalPadding = 16.dp,
        ) {
            // A divider is drawn before every row except the first, indented so it starts past the
            // avatar.
            rows.forEachIndexed { index, row ->
                if (index > 0) OwnerDivider(indent = 66.dp)
                OwnerSubStaffRow(row, onClick = { onOpen(row) })
            }
        }
    }
}

/**
 * Draws one tappable staff row: avatar, name, a subscription tag or placeholder text, an optional
 * request tag and a chevron. Tapping it calls `onClick`.
 */
@Composable
private fun OwnerSubStaffRow(row: StaffRow, onClick: () -> Unit) {
    val user = row.user
    // `onClickLabel` uses the staff name and `Role.Button` marks the row as a button for
    // accessibility services. The minimum height of 64dp keeps the touch target even when the text
    // is short.
    var rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 64.dp)
        .clickable(
            enabled = true,
            onClickLabel = user.name,
            role = Role.Button,
            onClick = onClick,
        )
    Row(
        rowModifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AqAvatar(
            url = user.avatarUrl,
            name = user.name,
            seed = user.id,
            size = 40.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                user.name,
                color = Aq.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AqType.rowTitleStrong,
            )
            Spacer(Modifier.height(3.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val subscription = row.subscription
                // The tag is drawn only when `ownerV3SubLine` produces text for this subscription.
                // A null subscription or one with no line falls back to the placeholder text.
                if (ownerV3SubLine(subscription) != null) {
                    OwnerSubTag(subscription)
                } else {
                    Text(
                        "No subscription data yet",
                        color = Aq.textMuted,
                        style = AqType.caption,
                    )
                }
                // The request tag depends only on `pendingRequestId`, so it can appear next to
                // either the status tag or the placeholder.
                if (subscription?.pendingRequestId != null) {
                    Spacer(Modifier.width(6.dp))
                    AqTag("Request waiting", tone = AqTone.Accent)
                }
            }
        }
        Icon(
            AqIcons3.chevron, null, Modifier.size(18.dp),
            tint = Aq.textMuted,
        )
    }
}

/** One staff member's management sheet: overview, mark as paid, free days or end subscription. */
@Composable
private fun OwnerStaffSubSheetView(
    sheet: OwnerStaffSubSheet,
    periodDays: Int,
    onClose: () -> Unit,
    onExtend: (Int, String, () -> Unit) -> Unit,
    onEnd: (() -> Unit) -> Unit,
    onMore: () -> Unit,
    onClearError: () -> Unit,
    onProof: (String) -> Unit,
) {
    // Sub-views inside the sheet: overview, paid, free, end.
    var mode by remember { mutableStateOf("overview") }
    // The day count is clamped to 1..365. For example, a 400-day period starts at 365 and a 0-day
    // period starts at 1. Because `remember` has no key, later period changes do not reset it;
    // only the buttons below do.
    var days by remember { mutableStateOf(periodDays.coerceIn(1, 365)) }
    var note by remember { mutableStateOf("") }
    val view = LocalView.current
    val row = sheet.row
    val subscription = row.subscription
    // A missing subscription counts as "none", which hides the end action below.
    val status = subscription?.status ?: "none"

    // Dismissing is ignored while an action is running, so the sheet cannot close mid-request.
    AqBottomSheet(
        onDismiss = { if (!sheet.busy) onClose() },
        title = row.user.name,
        content = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 620.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Status tag plus any waiting request.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (ownerV3SubLine(subscription) != null) {
                        OwnerSubTag(subscription)
                    }
                    if (subscription?.pendingRequestId != null) {
                        Spacer(Modifier.width(6.dp))
                        AqTag("Request waiting", tone = AqTone.Accent)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    ownerV3SubSentence(subscription),
                    color = Aq.muted,
                    style = AqType.callout,
                )
                val actionError = sheet.actionError
                // Action errors are shown above every mode. The Back and mode buttons call
                // `onClearError` so stale errors do not carry over.
                if (!actionError.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    AqNotice(actionError, danger = true)
                }
                Spacer(Modifier.height(16.dp))

                // Any mode other than "paid", "free" or "end" renders the overview.
                when (mode) {
                    "paid", "free" -> {
                        var title = if (mode == "paid") "Mark as paid" else "Give free days"
                        Text(title, color = Aq.text, style = AqType.headline)
                        Spacer(Modifier.height(4.dp))
                        val copy = if (mode == "paid") {
                            "They paid you outside the app. Their access starts after the current end date (or today)."
                        } else {
                            "A gift: their access is extended without a payment."
                        }
                        Text(copy, color = Aq.muted, style = AqType.rowSubtitle)
                        Spacer(Modifier.height(12.dp))
                        OwnerDayStepper(
                            days = days, onChange = { days = it }, enabled = !sheet.busy,
                        )
                        Spacer(Modifier.height(12.dp))
                        OwnerTextField(
                            value = note, onValueChange = { note = it.take(300) },
                            label = "Note (optional)",
                            singleLine = false, minLines = 2, maxLines = 4,
                            enabled = !sheet.busy,
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Default,
                            maxLength = 300,
                        )
                        Spacer(Modifier.height(14.dp))
                        // The button label uses the current day count, for example "Mark as paid ·
                        // " followed by the formatted days, or "Give " plus the days.
                        val daysText = ownerV3Days(days)
                        val prefix = if (mode == "paid") "Mark as paid · " else "Give "
                        // The note is captured at tap time. In free mode a blank note is replaced
                        // with "Free days", while a paid note is passed as typed, even when blank.
                        AqPrimaryButton(
                            prefix + daysText,
                            onClick = {
                                AqHaptics.confirm(view)
                                val staged = note
                                val safeNote =
                                    if (mode == "free" && staged.isBlank()) "Free days" else staged
                                onExtend(days, safeNote) {
                                    // This callback is handed to `extend`; when invoked it returns
                                    // the sheet to the overview and clears the note.
                                    mode = "overview"; note = ""
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !sheet.busy,
                            loading = sheet.busy,
                            icon = AqIcons3.check,
                        )
                        // Back clears the action error before switching mode. It is disabled while
                        // busy so the form cannot change under a running request.
                        AqGhostButton(
                            "Back", { onClearError(); mode = "overview" },
                            enabled = !sheet.busy, modifier = Modifier.fillMaxWidth(),
                            tint = Aq.muted,
                        )
                    }
                    "end" -> {
                        // Confirmation before ending the subscription.
                        Text(
                            "End subscription?",
                            color = Aq.text,
                            style = AqType.headline,
                        )
                        Spacer(Modifier.height(4.dp))
                        val endCopy = row.user.name +
                            " cannot chat from now on (no grace period) until they renew or you mark them as paid."
                        Text(
                            endCopy,
                            color = Aq.muted,
                            style = AqType.callout,
                        )
                        Spacer(Modifier.height(14.dp))
                        // The confirm button is filled and destructive. Its callback is handed to
                        // `end`, and when invoked it returns the sheet to the overview.
                        AqDestructiveButton(
                            "End subscription",
                            onClick = {
                                AqHaptics.reject(view)
                                onEnd { mode = "overview" }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !sheet.busy,
                            loading = sheet.busy,
                            filled = true,
                        )
                        AqGhostButton(
                            "Back", { onClearError(); mode = "overview" }, modifier = Modifier.fillMaxWidth(),
                            enabled = !sheet.busy,
                            tint = Aq.muted,
                        )
                    }
                    else -> {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each entry point resets the day count. "Mark as paid" starts at the
                            // clamped period, for example 30 for a 30-day period, while "Give free
                            // days" always starts at 7.
                            AqPrimaryButton(
                                "Mark as paid",
                                onClick = { onClearError(); days = periodDays.coerceIn(1, 365); mode = "paid" },
                                modifier = Modifier.weight(1f),
                                icon = AqIcons3.checkCircle, iconColor = true,
                            )
                            AqSecondaryButton(
                                "Give free days",
                                onClick = { onClearError(); days = 7; mode = "free" },
                                modifier = Modifier.weight(1f),
                                icon = AqIcons3.sparkle, iconColor = true,
                            )
                        }
                        // Ending only applies to a running or grace-period subscription.
                        if (status == "active" || status == "grace") {
                            Spacer(Modifier.height(4.dp))
                            // The end action appears only for "active" or "grace" status, and it
                            // opens the confirmation mode rather than ending at once.
                            AqGhostButton(
                                text = "End subscription",
                                onClick = { onClearError(); mode = "end" },
                                modifier = Modifier.fillMaxWidth(),
                                tint = Aq.dangerText,
                                icon = AqIcons3.minusCircle,
                            )
                        }

                        // Payment and change history.
                        Spacer(Modifier.height(12.dp))
                        Text("History", color = Aq.textMuted, style = AqType.sectionHeader)
                        Spacer(Modifier.height(4.dp))
                        val historyError = sheet.error
                        when {
                            // The skeleton appears only while the first page loads. Once entries
                            // exist, loading more relies on the show-more control.
                            sheet.loading && sheet.ledger.isEmpty() -> repeat(3) {
                                AqSkeletonRow(height = 36.dp)
                            }
                            sheet.ledger.isEmpty() -> {
                                // An empty history shows the error in danger colour if loading
                                // failed, otherwise the placeholder in muted colour.
                                var historyText = historyError ?: "No payments or changes yet."
                                var historyColor =
                                    if (historyError != null) Aq.dangerText else Aq.muted
                                Text(
                                    historyText,
                                    color = historyColor,
                                    style = AqType.callout,
                                    modifier = Modifier.padding(vertical = 8.dp),
                                )
                            }
                            else -> {
                                // Each ledger row receives `onProof`, which lets it open the
                                // payment photo viewer with this staff member's name.
                                sheet.ledger.forEachIndexed { index, entry ->
                                    if (index > 0) OwnerDivider(indent = 48.dp)
                                    OwnerLedgerRow(entry, onProof)
                                }
                                // "Show more" appears only while the sheet reports more entries.
                                // `onMore` asks the model for the next page.
                                if (sheet.hasMore) {
                                    OwnerShowMore(
                                        loading = sheet.loadingMore,
                                        onClick = onMore,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}
