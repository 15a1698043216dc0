/*
 * Builds the theme's feedback pieces: empty, error and loading states, skeleton placeholders, list
 * footers, snackbars, a confirmation dialog and a bottom sheet. Both AqEmptyState overloads pass
 * only a different art lambda to the private AqEmptyBody. AqErrorState reuses the illustration
 * overload with a fixed title and a filled retry action. Colours, type and shapes all come from
 * Aq, AqType and AqShapes. AqSkeletonList keeps a local shown flag that a delayed effect flips,
 * and toastSerif dismisses the snackbar on screen before queuing the next.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

import com.pelnotix.staff.ui.common.AqIcons3

/** Centred text block of the empty states, with the action as a primary or secondary button. */
@Composable
private fun AqEmptyBody(
    art: @Composable () -> Unit,
    title: String,
    body: String?,
    modifier: Modifier,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    actionPrimary: Boolean,
) {
    // The art slot comes first and may draw nothing, as when AqEmptyState gets a null
    // illustration; the 16dp spacer below it stays either way.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        art()
        Spacer(Modifier.height(16.dp))
        Text(title, color = Aq.text, style = AqType.headline, textAlign = TextAlign.Center)
        // A null or blank body drops both the text and its spacer, so the title sits straight
        // above the action gap.
        if (!body.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(body, color = Aq.muted, style = AqType.callout, textAlign = TextAlign.Center)
        }
        // The button appears only when both a label and a callback are given; a label with a null
        // callback draws nothing.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(20.dp))
            if (actionPrimary) AqPrimaryButton(actionLabel, onAction, compact = true)
            else AqSecondaryButton(actionLabel, onAction, compact = true)
        }
    }
}

/**
 * Empty (or failed) list: an [illustration], the [title], a muted [body] and an optional action;
 * [actionPrimary] makes the action the filled button.
 */
@Composable
fun AqEmptyState(
    illustration: AqIllustration?,
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    actionPrimary: Boolean = false,
) = AqEmptyBody(
    { if (illustration != null) AqIllustrationImage(illustration, width = 180.dp, height = 135.dp) },
    title, body, modifier, actionLabel, onAction, actionPrimary,
)

/** Empty state led by an [icon] tile instead of an illustration. */
@Composable
fun AqEmptyState(
    icon: ImageVector,
    title: String,
    body: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) = AqEmptyBody({ AqIconTile(icon, size = 64.dp) }, title, body, modifier, actionLabel, onAction, false)

/** A small inline empty note: a neutral icon tile beside muted text. */
@Composable
fun AqEmpty(icon: ImageVector, title: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        AqIconTile(icon, tone = AqTone.Neutral)
        Spacer(Modifier.width(12.dp))
        // The weight makes the text fill the width left after the tile, so a long title wraps
        // beside it instead of running past the row.
        Text(title, color = Aq.muted, style = AqType.callout, modifier = Modifier.weight(1f))
    }
}

/** A failed load with a retry button. */
@Composable
fun AqErrorState(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    retryLabel: String = "Try again",
) = AqEmptyState(AqIllustration.Offline, "Something went wrong", message, modifier, retryLabel, onRetry, actionPrimary = true)

/** Accent progress ring. */
@Composable
fun AqSpinner(diameter: Dp = 24.dp, modifier: Modifier = Modifier, color: Color = Aq.accent) {
    // Rings under 24dp get a 2dp stroke; the default 24dp ring, and the 28dp one in
    // AqLoadingState, get 2.5dp.
    CircularProgressIndicator(modifier.size(diameter), color = color, strokeWidth = if (diameter < 24.dp) 2.dp else 2.5.dp)
}

/** Centred spinner over "Loading [what]". */
@Composable
fun AqLoadingState(what: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AqSpinner(28.dp)
        Spacer(Modifier.height(12.dp))
        Text("Loading $what", color = Aq.muted, style = AqType.callout)
    }
}

/** One placeholder row: a [height] disc and two shimmer lines. */
@Composable
fun AqSkeletonRow(height: Dp = 44.dp, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The disc is a square of side height cut to a circle, so height sets both its diameter
        // and, with the 8dp vertical padding, the row's height: 44dp gives a 60dp row.
        AqShimmerBlock(Modifier.size(height), CircleShape)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two lines take 55% and 85% of the width left after the disc and its 12dp gap.
            AqShimmerBlock(Modifier.fillMaxWidth(0.55f).height(12.dp), RoundedCornerShape(6.dp))
            AqShimmerBlock(Modifier.fillMaxWidth(0.85f).height(10.dp), RoundedCornerShape(5.dp))
        }
    }
}

/** [rows] placeholder rows; they show only after [gap] ms, so a quick load never flashes them. */
@Composable
fun AqSkeletonList(rows: Int = 6, modifier: Modifier = Modifier, rowHeight: Dp = 44.dp, gap: Long = 0L) {
    // The flag starts true when gap is zero or negative, so the default shows rows at once.
    // Because remember has no key, a later change to gap never hides rows that are already shown.
    var shown by remember { mutableStateOf(gap <= 0L) }
    // The effect runs only while the rows are hidden and restarts if gap changes first. With gap
    // 300 the column stays empty for 300 ms, then six rows appear and the effect leaves
    // composition.
    if (!shown) LaunchedEffect(gap) { delay(gap); shown = true }
    Column(modifier.fillMaxWidth()) { if (shown) repeat(rows) { AqSkeletonRow(rowHeight) } }
}

/** [count] shimmer rows. */
@Composable
fun AqShimmerList(count: Int, modifier: Modifier = Modifier) = AqSkeletonList(rows = count, modifier = modifier)

/** List footer: a spinner while [loading], the [error] with a retry, or "Show more" while [hasMore]. */
@Composable
fun AqLoadMore(loading: Boolean, hasMore: Boolean, error: String?, onMore: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Order decides the footer: loading beats an error and an error beats hasMore. When none
        // holds the footer is empty padding. The retry calls the same onMore as "Show more".
        when {
            loading -> AqSpinner()
            error != null -> {
                Text(error, color = Aq.dangerText, style = AqType.caption, textAlign = TextAlign.Center)
                AqGhostButton("Try again", onMore, icon = AqIcons3.refresh)
            }
            hasMore -> AqGhostButton("Show more", onMore, icon = AqIcons3.chevronDown)
        }
    }
}

/** List footer: a spinner while [loading], else a [label] button. */
@Composable
fun AqLoadingRow(loading: Boolean, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        // Nothing but the spinner shows while loading, so the button cannot be tapped twice during
        // one load.
        if (loading) AqSpinner() else AqGhostButton(label, onClick)
    }
}

/** Snackbars in the inverse surface colours. */
@Composable
fun AqSnackbarHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
    // The colours invert the theme: a light theme draws text-coloured snackbars with surface ink,
    // and a dark theme uses the raised surface with normal text.
    SnackbarHost(hostState, modifier) { data ->
        Snackbar(
            data,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            shape = AqShapes.field,
            containerColor = if (Aq.isDark) Aq.surfaceRaised else Aq.text,
            contentColor = if (Aq.isDark) Aq.text else Aq.surface,
            actionColor = Aq.accentSoft,
        )
    }
}

/** Shows [message] after dismissing the one on screen, so toasts run one after another. */
suspend fun SnackbarHostState.toastSerif(message: String) {
    // Dismissing first ends any snackbar on screen, so the new one shows at once rather than
    // waiting in the host's queue. The call suspends until the new snackbar goes away.
    currentSnackbarData?.dismiss()
    showSnackbar(message)
}

/**
 * Confirmation dialog: [title], [body], optional [content], a dismiss and a confirm button
 * ([destructive] makes it the danger fill). While [busy] the confirm spins and dismissal waits;
 * a null [dismissLabel] leaves only the confirm.
 */
@Composable
fun AqDialog(
    onDismiss: () -> Unit,
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    body: String? = null,
    destructive: Boolean = false,
    busy: Boolean = false,
    confirmEnabled: Boolean = true,
    dismissLabel: String? = "Cancel",
    dismissible: Boolean = true,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Back press and outside taps are switched off when not dismissible. When dismissible but busy
    // they still arrive, and the request handler drops them.
    Dialog(
        onDismissRequest = { if (dismissible && !busy) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible),
    ) {
        // The end padding is 16dp, but the title, body and content each add 8dp more. Text thus
        // clears 24dp on both sides, while the buttons reach out to 16dp.
        Column(
            modifier.fillMaxWidth().clip(AqShapes.dialog).background(Aq.surface).padding(start = 24.dp, top = 22.dp, end = 16.dp, bottom = 14.dp),
        ) {
            Text(title, color = Aq.text, style = AqType.titleSmall, modifier = Modifier.padding(end = 8.dp))
            if (!body.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(body, color = Aq.muted, style = AqType.callout, modifier = Modifier.padding(end = 8.dp))
            }
            if (content != null) {
                Spacer(Modifier.height(14.dp))
                Column(Modifier.padding(end = 8.dp)) { content() }
            }
            Spacer(Modifier.height(18.dp))
            // spacedBy with End alignment packs the buttons against the right edge, 8dp apart.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                // This button calls onDismiss directly, so dismissible does not affect it; only
                // busy disables it.
                if (dismissLabel != null) AqGhostButton(dismissLabel, onDismiss, enabled = !busy, tint = Aq.muted)
                AqPrimaryButton(confirmLabel, onConfirm, enabled = confirmEnabled, loading = busy, compact = true, danger = destructive)
            }
        }
    }
}

/** Modal sheet on the theme surface with the drag handle and an optional [title]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AqBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    skipPartiallyExpanded: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The sheet state is remembered here. The default skipPartiallyExpanded of true opens the
    // sheet fully, with no half-height stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = skipPartiallyExpanded),
        shape = AqShapes.sheet,
        containerColor = Aq.surface,
        contentColor = Aq.text,
        scrimColor = Aq.scrim,
        dragHandle = AqSheetDragHandle,
    ) {
        if (!title.isNullOrBlank()) {
            Text(title, color = Aq.text, style = AqType.headline, modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 10.dp))
        }
        content()
        // The spacer adds the navigation bar inset above its 12dp, so the last content clears the
        // system bar.
        Spacer(Modifier.navigationBarsPadding().height(12.dp))
    }
}
