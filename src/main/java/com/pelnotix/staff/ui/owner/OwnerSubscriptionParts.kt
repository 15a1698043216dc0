/*
 * Composable pieces for an owner's staff subscription screen: status colouring, a status tag, a
 * proof thumbnail, a history ledger row, a day stepper with quick-pick chips, two confirmation
 * bottom sheets, a "Show more" button and the settings cards. The sheets keep their day count and
 * note in local remembered state and pass them out only through onConfirm. While busy is true,
 * dismiss, cancel and confirm do nothing. Day counts stay within 1..365: the stepper clamps each
 * step, the days sheet clamps its start value, and the chips offer only fixed values in that
 * range. The settings section collects the view model's state once and hands the same draft, model
 * and state to every card.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import android.view.View
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqFilterChip
import com.pelnotix.staff.ui.theme.AqSectionHeader
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pelnotix.staff.data.StaffSubscriptionState
import com.pelnotix.staff.data.SubscriptionEntry
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqDestructiveButton
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

// V3 — owner subscription screen parts (journal ledger, sheets, stepper, tags,
// proof thumbnail).



// ---------------------------------------------------------------------------
// Status → tone
// ---------------------------------------------------------------------------

internal fun ownerV3SubTone(status: String): AqTone = when (status) {
    "active" -> AqTone.Success
    "grace" -> AqTone.Warning
    "expired" -> AqTone.Danger
    else -> AqTone.Neutral
}

/**
 * Maps a payment request's review status to a tag tone. Any status other than the three listed,
 * including null-derived or new values, falls back to Neutral.
 */
internal fun ownerV3EntryTone(status: String): AqTone = when (status) {
    "pending" -> AqTone.Warning
    "approved" -> AqTone.Success
    "rejected" -> AqTone.Danger
    else -> AqTone.Neutral
}

/**
 * Compact subscription status tag. Renders nothing when there is no subscription line.
 */
@Composable
internal fun OwnerSubTag(state: StaffSubscriptionState?, modifier: Modifier = Modifier) {
    // When ownerV3SubLine yields null, the composable returns before emitting anything, so no
    // empty tag takes up space.
    val line = ownerV3SubLine(state) ?: return
    // A null state is passed on as "none", which matches no branch in ownerV3SubTone and therefore
    // gets the Neutral tone.
    AqTag(line, modifier, ownerV3SubTone(state?.status ?: "none"))
}

// ---------------------------------------------------------------------------
// Proof — small rounded thumbnail
// ---------------------------------------------------------------------------

@Composable
internal fun OwnerProofThumb(
    url: String,
    onClick: () -> Unit,
    size: Dp = 64.dp,
) {
    // The view is captured during composition so the click handler can play a haptic tap before it
    // forwards to onClick.
    val view = LocalView.current
    Box(
        modifier = Modifier
            .size(size)
            .clip(AqShapes.tile)
            .background(if (Aq.isDark) Aq.surfaceRaised else Aq.surfaceSunken)
            .border(1.dp, Aq.border, AqShapes.tile)
            .clickable(
                onClickLabel = "Open payment screenshot",
                role = Role.Image,
                onClick = {
                    AqHaptics.tap(view)
                    onClick()
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Placeholder underneath; the loaded bitmap paints on top when ready.
        Icon(AqIcons3.image, null, Modifier.size(22.dp), Aq.textMuted)
        // Declared after the icon, so the image is drawn above the placeholder. Crop fills the
        // square, and the matching clip keeps the corners rounded.
        AsyncImage(
            model = url,
            contentDescription = "Payment screenshot",
            modifier = Modifier
                .size(size)
                .clip(AqShapes.tile),
            contentScale = ContentScale.Crop,
        )
    }
}

// ---------------------------------------------------------------------------
// History journal row: request / manual_extend / manual_end
// ---------------------------------------------------------------------------

@Composable
internal fun OwnerLedgerRow(
    entry: SubscriptionEntry,
    onProof: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Anything other than the two manual kinds, including "request" and any unknown kind, gets the
    // upload icon and the Accent tone below.
    val kind = entry.kind
    val tile: ImageVector = when (kind) {
        "manual_extend" -> AqIcons3.checkCircle
        "manual_end" -> AqIcons3.minusCircle
        else -> AqIcons3.upload
    }
    // These tones line up with the icons: extend is green, end is red, and everything else is
    // accent.
    val tone = when (kind) {
        "manual_extend" -> AqTone.Success
        "manual_end" -> AqTone.Danger
        else -> AqTone.Accent
    }

    // Row layout: icon tile on the left, a text column in the middle, and an optional proof
    // thumbnail pinned to the right.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AqIconTile(tile, tone = tone, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width the tile and thumbnail leave free, so
        // long text wraps or ellipsizes instead of pushing the thumbnail off screen.
        Column(Modifier.weight(1f)) {
            // Kind is the primary label; requests also carry a status tag.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the label shrink and ellipsize so the status tag
                // stays visible, without stretching the label to push the tag to the far edge.
                Text(
                    ownerV3KindLabel(kind),
                    style = AqType.rowTitleStrong,
                    color = Aq.text,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only request entries carry a review status; manual entries show just their kind
                // label.
                if (kind == "request") {
                    Spacer(Modifier.width(8.dp))
                    AqTag(
                        ownerV3EntryStatusLabel(entry.status),
                        tone = ownerV3EntryTone(entry.status),
                    )
                }
            }

            // The details line is built only from non-empty pieces, so no stray " · " separators
            // appear.
            val details = mutableListOf<String>()
            val period = ownerV3Period(entry.periodStart, entry.periodEnd)
            // A period range takes precedence over a day count. Example: period is empty and
            // periodDays is 30, so ownerV3Days(30) is added. If periodDays is null it is treated
            // as 0 and skipped.
            when {
                period.isNotEmpty() -> details += period
                (entry.periodDays ?: 0) > 0 -> details += ownerV3Days(entry.periodDays ?: 0)
            }
            // Money comes last. With both a period and an amount, the line reads "period ·
            // amount". If neither is present, the whole Text is skipped.
            val money = ownerV3Money(entry.amount, entry.currency)
            if (money.isNotEmpty()) details += money
            if (details.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    details.joinToString(" · "),
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The staff member's note is shown inside typographic quotes; a null or
            // whitespace-only note is left out.
            if (!entry.note.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "“" + entry.note + "”",
                    style = AqType.callout,
                    color = Aq.text,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The review note is prefixed "Your note:" so it reads as the owner's own comment,
            // distinct from the staff note above.
            if (!entry.reviewNote.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Your note: " + entry.reviewNote,
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // This spacer is emitted even when the meta line ends up empty.
            Spacer(Modifier.height(4.dp))
            val meta = mutableListOf<String>()
            val ago = ownerV3Ago(entry.createdAt)
            if (ago.isNotEmpty()) meta += ago
            val who = entry.createdBy?.name
            // The author is named only on manual entries. Request rows omit it even when createdBy
            // is set.
            if (kind != "request" && !who.isNullOrBlank()) meta += "by $who"
            if (meta.isNotEmpty()) {
                Text(
                    meta.joinToString(" · "),
                    style = AqType.caption,
                    color = Aq.textMuted,
                    maxLines = 1,
                )
            }
        }

        // The thumbnail appears only when a non-blank proof URL exists, and tapping it hands that
        // same URL to onProof.
        if (!entry.proofUrl.isNullOrBlank()) {
            Spacer(Modifier.width(10.dp))
            OwnerProofThumb(entry.proofUrl, { onProof(entry.proofUrl) }, size = 52.dp)
        }
    }
}

// Position-stable stepper: the numeric slot reserves room for 365, so the
// button positions never shift between values.
@Composable
internal fun OwnerDayStepper(
    days: Int,
    onChange: (Int) -> Unit,
    enabled: Boolean = true,
) {
    val view = LocalView.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Stepping down is clamped to at least 1, and the button is disabled at 1, so the value
        // can never reach 0.
        AqIconButton(
            icon = AqIcons3.minusCircle,
            contentDescription = "One day less",
            onClick = {
                AqHaptics.tick(view)
                onChange((days - 1).coerceIn(1, 365))
            },
            tint = Aq.accentText,
            enabled = enabled && days > 1,
        )
        Spacer(Modifier.width(8.dp))
        // widthIn(min = 120.dp) reserves the numeric slot, so the flanking buttons keep their
        // positions as the digit count changes.
        Column(
            // Fixed numeric slot (wide enough for "365"): stable button positions.
            modifier = Modifier.widthIn(min = 120.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "$days",
                style = AqType.statBig,
                color = Aq.text,
                textAlign = TextAlign.Center,
            )
            // The unit label is singular only for exactly 1, so 0 would never show here because of
            // the clamping.
            Text(
                if (days == 1) "day" else "days",
                style = AqType.caption,
                color = Aq.muted,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Stepping up is clamped to at most 365, and the button is disabled at 365.
        AqIconButton(
            icon = AqIcons3.plus,
            contentDescription = "One day more",
            onClick = {
                AqHaptics.tick(view)
                onChange((days + 1).coerceIn(1, 365))
            },
            tint = Aq.accentText,
            enabled = enabled && days < 365,
        )
    }
    // This spacer and the chip row are emitted after the Row, into whatever layout the caller
    // provides, which here is the sheet's Column.
    Spacer(Modifier.height(10.dp))
    // Quick picks under the stepper, held flush (spacing 0).
    OwnerChipRow(spacing = 0.dp) {
        OwnerDayStepperChips(days, enabled, onChange)
    }
}

/**
 * Bottom sheet that picks a day count with a stepper, a summary line and an optional note.
 */
@Composable
internal fun OwnerDaysSheet(
    title: String,
    message: String,
    confirmLabel: String,
    initialDays: Int,
    busy: Boolean,
    error: String?,
    onConfirm: (Int, String) -> Unit,
    onDismiss: () -> Unit,
    summary: (Int) -> String = { "Access is extended by ${ownerV3Days(it)}." },
) {
    // remember has no key, so initialDays is read only on first composition and later changes to
    // it are ignored. The clamp turns 0 into 1 and 500 into 365.
    var days by remember { mutableStateOf(initialDays.coerceIn(1, 365)) }
    var note by remember { mutableStateOf("") }
    // Swipe or scrim dismissal is swallowed while busy, so the sheet cannot close mid-request.
    AqBottomSheet(title = title, onDismiss = { if (!busy) onDismiss() }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Text(message, style = AqType.callout, color = Aq.muted)

            Spacer(Modifier.height(16.dp))
            // The stepper writes straight into the local days state, which recomposes both the
            // summary line and the chips.
            OwnerDayStepper(days = days, onChange = { days = it }, enabled = !busy)

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(AqIcons3.calendar, null, Modifier.size(18.dp), Aq.accentText)
                Spacer(Modifier.width(8.dp))
                // summary is called with the current day count on every recomposition. The default
                // text is "Access is extended by" followed by ownerV3Days(days).
                Text(summary(days), style = AqType.calloutStrong, color = Aq.text)
            }

            Spacer(Modifier.height(14.dp))
            // Input beyond 300 characters is cut off in onValueChange, in addition to the field's
            // maxLength.
            OwnerTextField(
                value = note,
                onValueChange = { note = it.take(300) },
                label = "Note (optional)",
                singleLine = false,
                enabled = !busy,
                minLines = 2,
                maxLines = 4,
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Default,
                maxLength = 300,
            )

            // The error comes from the caller and is shown only when non-blank. The sheet does not
            // clear it itself.
            if (!error.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(error, style = AqType.rowSubtitle, color = Aq.dangerText)
            }

            Spacer(Modifier.height(16.dp))
            // onConfirm receives the current days and the raw note, which may be empty. The busy
            // check in the lambda backs up enabled = !busy against a tap that arrives as busy
            // flips.
            AqPrimaryButton(
                text = confirmLabel,
                onClick = { if (!busy) onConfirm(days, note) },
                enabled = !busy,
                loading = busy,
                icon = AqIcons3.check,
                modifier = Modifier.fillMaxWidth(),
            )
            // Cancel follows the same busy guard as the sheet's own dismissal.
            AqGhostButton(
                text = "Cancel",
                onClick = { if (!busy) onDismiss() },
                tint = Aq.muted,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Confirmation sheet with a single optional note field.
 */
@Composable
internal fun OwnerReasonSheet(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    busy: Boolean = false,
    placeholder: String = "Reason (optional)",
) {
    // The note starts empty each time the sheet enters composition and is not keyed to any input.
    var note by remember { mutableStateOf("") }
    AqBottomSheet(title = title, onDismiss = { if (!busy) onDismiss() }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Text(message, style = AqType.callout, color = Aq.muted)
            Spacer(Modifier.height(14.dp))
            // The same 300-character cap as the days sheet, but with a taller field of 3 to 5
            // lines.
            OwnerTextField(
                value = note,
                onValueChange = { note = it.take(300) },
                label = placeholder,
                singleLine = false,
                enabled = !busy,
                minLines = 3,
                maxLines = 5,
                keyboardType = KeyboardType.Text,
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Default,
                maxLength = 300,
            )
            Spacer(Modifier.height(16.dp))
            // A filled destructive button marks this as an irreversible action. The note is passed
            // through as typed, so an empty reason is allowed.
            AqDestructiveButton(
                text = confirmLabel,
                onClick = { if (!busy) onConfirm(note) },
                enabled = !busy,
                loading = busy,
                filled = true,
                modifier = Modifier.fillMaxWidth(),
            )
            AqGhostButton(
                text = "Cancel",
                onClick = { if (!busy) onDismiss() },
                tint = Aq.muted,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Quiet “Show more” text button; shows a loading label while busy. */
@Composable
internal fun OwnerShowMore(
    loading: Boolean,
    onClick: () -> Unit,
) {
    // heightIn(min = 48.dp) keeps a full-size touch target even though the content is only text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(AqShapes.buttonSmall)
            .clickable(
                enabled = !loading,
                onClickLabel = "Show more",
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The label swaps to "Loading…" while clicks are disabled, so repeated taps cannot start
        // overlapping loads.
        Text(
            if (loading) "Loading…" else "Show more",
            style = AqType.subhead,
            color = Aq.accentText,
        )
    }
}

/** Quick day picks under the stepper; a tap sets that many days. */
@Composable
internal fun OwnerDayStepperChips(days: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    // A chip is selected only when days equals its preset exactly, so a value like 45 leaves none
    // selected. When disabled, chips still render but taps are ignored.
    listOf(7, 30, 90, 180, 365).forEach { n ->
        AqFilterChip(ownerV3Days(n), days == n, { if (enabled) onChange(n) })
    }
}

/** The editable settings cards: on/off, price, how staff pay, grace and reminders, and how it works. */
@Composable
internal fun SubscriptionSettingsSection(
    draft: OwnerSubscriptionDraft,
    @Suppress("UNUSED_PARAMETER") saved: SubscriptionSettings,
    model: OwnerSubscriptionViewModel,
    view: View,
) {
    // Collected once with lifecycle awareness and passed to each card, so all cards read the same
    // state snapshot.
    val state = model.state.collectAsStateWithLifecycle()
    // Only the first card gets the ownerEnter(2) modifier. Each with(...) block calls Content on
    // the holder built from draft, model and state.
    AqCard(Modifier.ownerEnter(2), verticalPadding = 16.dp) { with(SubscriptionSwitchRow(draft, view, model, state)) { Content() } }
    AqSectionHeader("Price")
    AqCard(verticalPadding = 16.dp) { with(SubscriptionPricingFields(draft, model, state)) { Content() } }
    AqSectionHeader("How staff pay")
    AqCard(verticalPadding = 16.dp) { with(PaymentInstructionsField(draft, model, state)) { Content() } }
    AqSectionHeader("Grace and reminders")
    // The grace and reminder fields are called directly inside the card rather than through a
    // holder's Content.
    AqCard(verticalPadding = 16.dp) { OwnerSubscriptionGraceFields(draft, model, state) }
    AqCard(verticalPadding = 16.dp) { OwnerSubscriptionFeatureCard() }
}

/** Shortcut to the payment requests; [requests] is the waiting count and the opener, or null. */
@Composable
internal fun OwnerRequestsEntryRow(requests: Pair<Int, () -> Unit>?, modifier: Modifier = Modifier) {
    AqCard(modifier, verticalPadding = 16.dp) {
        // With null requests the row gets a no-op opener and a count of 0, so it still renders but
        // tapping does nothing.
        with(PaymentRequestsRow(requests?.second ?: {}, requests?.first ?: 0)) { Content() }
    }
}

/** Static card: how a staff subscription runs from payment to approval. */
@Composable
internal fun OwnerSubscriptionFeatureCard() {
    // Fixed copy with no state; it is rendered inside the last settings card.
    Text("How it works", style = AqType.headline, color = Aq.text)
    Spacer(Modifier.height(6.dp))
    Text(
        "Staff see the price and your payment instructions on their Subscribe screen. " +
            "They pay you, send a screenshot, and you approve it in Payment requests. " +
            "Their access then runs for the period you set.",
        style = AqType.callout,
        color = Aq.muted,
    )
}

