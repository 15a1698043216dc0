package com.pelnotix.staff.ui.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import kotlinx.coroutines.delay

/**
 * Small building blocks shared across the admin screens — the info line, the copy/open tools,
 * the confirmation dialog, error states and a few dividers and tiles.
 *
 * Everything here leans on the token system ([Aq], [AqType], [AqShapes]).
 */

/** Copy [text] to the clipboard with a confirmation toast. */
internal fun adminCopy(ctx: Context, label: String, text: String) {
    try {
        // The "Copied" toast follows the clip write, so it only appears once the copy went
        // through. Any failure on the way shows the other toast.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        Toast.makeText(ctx, "Could not copy.", Toast.LENGTH_SHORT).show()
    }
}

/** Open a URL (or deep link) in whatever app handles it. Never throws. */
internal fun adminOpenUrl(ctx: Context, url: String) {
    // The catch also covers the case where no installed app handles the URL, which shows a toast
    // instead of crashing.
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Needed because ctx may not be an Activity, and starting an activity from a non-Activity
        // context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    } catch (_: Exception) {
        Toast.makeText(ctx, "Could not open the page.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Consistent text field for the admin surfaces — a thin wrapper over [AqTextField] that adds a
 * muted helper line below the field when there is no error.
 */
@Composable
internal fun AdminTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = 1,
    error: String? = null,
    hint: String? = null,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Next,
    readOnly: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    maxLength: Int? = null,
    leadingIcon: ImageVector? = null,
    placeholder: String? = null,
) {
    // A single-line field gets one line; otherwise at least minLines.
    val effectiveMaxLines = if (singleLine) 1 else maxOf(maxLines, minLines)
    Column(modifier.fillMaxWidth()) {
        AqTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            error = error,
            maxLength = maxLength,
            readOnly = readOnly,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = effectiveMaxLines,
            enabled = enabled,
            keyboardOptions = KeyboardOptions(
                capitalization = capitalization,
                keyboardType = keyboardType,
                imeAction = imeAction,
            ),
            keyboardActions = KeyboardActions.Default,
            trailing = trailing,
        )
        // The field already carries the error line; keep the helper for the calm, non-error case.
        if (error.isNullOrBlank() && !hint.isNullOrBlank()) {
            Text(
                hint,
                modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                color = Aq.muted,
                style = AqType.rowSubtitle,
            )
        }
    }
}

/**
 * A new-account password field with a copy button and a one-tap generator. Newlines are stripped
 * and input is capped at 200 characters.
 */
@Composable
internal fun AdminNewPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
    enabled: Boolean = true,
    label: String = "Password",
) {
    val view = LocalView.current
    val ctx = LocalContext.current
    // Newlines are removed before the 200-character cap, so they never use up room. A
    // 205-character paste with 5 newlines keeps all 200 remaining characters.
    AdminTextField(
        value = value,
        onValueChange = { onValueChange(it.replace("\n", "").take(200)) },
        label = label,
        error = error,
        hint = "At least 8 characters.",
        enabled = enabled,
        keyboardType = KeyboardType.Password,
        imeAction = ImeAction.Done,
        leadingIcon = AqIcons3.key,
        trailing = if (value.isNotEmpty()) {
            {
                // The copy button exists only for a non-empty value, so it never puts an empty
                // string on the clipboard.
                AqIconButton(
                    icon = AqIcons3.copy,
                    contentDescription = "Copy password",
                    onClick = {
                        AqHaptics.tap(view)
                        adminCopy(ctx, "Password", value)
                    },
                    tint = Aq.accentText,
                )
            }
        } else null,
    )
    // The generated password goes straight to the caller's onValueChange and skips the newline and
    // length filter above.
    AqGhostButton(
        text = "Generate a strong password",
        onClick = {
            AqHaptics.tap(view)
            onValueChange(adminRandomPassword(12))
        },
        enabled = enabled,
        icon = AqIcons3.sparkle,
    )
}

/** Standard confirmation prompt used before any revoke / delete / overwrite action. */
@Composable
internal fun AdminConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    loading: Boolean = false,
) {
    // While busy, both callbacks are ignored and the dialog cannot be dismissed. A second tap
    // cannot run the action twice or close the prompt mid-operation.
    AqDialog(
        onDismiss = { if (!loading) onDismiss() },
        title = title,
        body = message,
        confirmLabel = confirmLabel,
        onConfirm = { if (!loading) onConfirm() },
        destructive = destructive,
        dismissible = !loading,
        busy = loading,
    )
}

/** Calm full-screen retry placeholder using the suite illustration. */
@Composable
internal fun AdminErrorState(
    title: String,
    message: String?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null message falls back to the connection hint, matching AdminErrorCard.
    AqEmptyState(
        illustration = AqIllustration.Offline,
        title = title,
        body = message ?: "Check your connection and try again.",
        modifier = modifier,
        actionLabel = "Try again",
        onAction = onRetry,
        true,
    )
}

/** A compact inline error card with a retry button, for sections below the fold. */
@Composable
internal fun AdminErrorCard(title: String, message: String?, onRetry: () -> Unit) {
    AqCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(icon = AqIcons3.alert, tone = AqTone.Danger, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Aq.text, style = AqType.headline)
                Spacer(Modifier.height(2.dp))
                Text(
                    message ?: "Check your connection and try again.",
                    color = Aq.muted,
                    style = AqType.callout,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        AqSecondaryButton(text = "Try again", onClick = onRetry, icon = AqIcons3.refresh, fullWidth = true)
    }
}

/** A shimmering block used while data is first loading. */
@Composable
internal fun AdminCardSkeleton(height: Dp, modifier: Modifier = Modifier, large: Boolean = false) {
    val shapes = AqShapes
    AqShimmerBlock(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .height(height),
        shape = if (large) shapes.cardLarge else shapes.card,
    )
}

/** A small muted title above a group of admin list items. */
@Composable
internal fun AdminSectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        modifier = modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 2.dp),
        color = Aq.muted,
        style = AqType.overline,
    )
}

// ─── Settings-style info rows ────────────────────────────────────────────────

/**
 * A label with a value on the right — the detail line used across the admin screens. The value
 * stays on one line; [emphasize] shows it in the warning tint.
 */
@Composable
internal fun AdminInfoLine(
    label: String,
    value: String,
    icon: ImageVector? = null,
    emphasize: Boolean = false,
) {
    // The minimum height keeps rows with and without an icon the same height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Aq.textMuted,
            )
            Spacer(Modifier.width(10.dp))
        }
        // The unweighted value is measured first and keeps its width. The label gets the remaining
        // space, and the value is only cut when it alone exceeds the row.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = Aq.muted,
            style = AqType.callout,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            value,
            color = if (emphasize) Aq.warningText else Aq.text,
            style = AqType.calloutStrong,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A compact stat cell — value over a muted caption, optionally clickable. */
@Composable
internal fun AdminMiniStat(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    tone: Color = Aq.text,
    onClick: (() -> Unit)? = null,
) {
    // Clipping comes before clickable so the ripple follows the rounded shape. Padding comes after
    // it so the padded area is part of the touch target.
    Column(
        modifier = modifier
            .clip(AqShapes.buttonSmall)
            .then(
                if (onClick != null) Modifier.clickable(
                    onClickLabel = label,
                    role = Role.Button,
                    onClick = onClick,
                ) else Modifier,
            )
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = tone, style = AqType.stat, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Text(
            label,
            color = Aq.muted,
            style = AqType.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Vertical hairline between two mini stats. */
@Composable
internal fun AdminStatDivider() {
    Box(
        Modifier
            .width(1.dp)
            .height(36.dp)
            .background(Aq.divider),
    )
}

/** Horizontal hairline separating rows inside a card. */
@Composable
internal fun AdminDivider(leadingInset: Dp = 0.dp) {
    // Padding is applied before background, so the inset area stays undrawn and the line starts at
    // the inset.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = leadingInset)
            .height(1.dp)
            .background(Aq.divider),
    )
}

/** On/off status tag — "Active" in success tone, "Turned off" in danger tone. */
@Composable
internal fun AdminStatusTag(active: Boolean, modifier: Modifier = Modifier) {
    if (active) AqTag("Active", modifier = modifier, tone = AqTone.Success)
    else AqTag("Turned off", modifier = modifier, tone = AqTone.Danger)
}

/**
 * A secret value (such as a temporary password) shown in a compact monospace tile with a copy
 * button; long values are cut to two lines.
 */
@Composable
internal fun AdminSecretTile(label: String, value: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val view = LocalView.current
    Column(modifier.fillMaxWidth()) {
        Text(label, color = Aq.muted, style = AqType.fieldLabel)
        Spacer(Modifier.height(6.dp))
        // The order is clip, then background, then border, then padding. This keeps the fill and
        // outline on the same field shape, with the padding inside both.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(AqShapes.field)
                .background(if (Aq.isDark) Aq.surfaceRaised else Aq.surfaceSunken)
                .border(1.dp, Aq.border, AqShapes.field)
                .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                value,
                modifier = Modifier.weight(1f),
                color = Aq.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = AqType.bodyStrong.copy(
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.5.sp,
                ),
            )
            AqIconButton(
                icon = AqIcons3.copy,
                contentDescription = "Copy ${label.lowercase()}",
                onClick = {
                    AqHaptics.tap(view)
                    adminCopy(ctx, label, value)
                },
                tint = Aq.accentText,
            )
        }
    }
}

/**
 * A calm staggered entrance for the admin list/card items — a subtle fade + 12dp lift delayed by
 * the item index, so a freshly loaded list settles in rather than popping. Reduce-motion drops
 * the lift.
 */
@Composable
internal fun Modifier.adminEnter(index: Int): Modifier {
    // Remembered per composition, so the entrance plays once each time the item enters
    // composition. An item that leaves and comes back, as in a scrolled lazy list, plays it again.
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, so a later change to index does not restart or re-time an entrance already
    // under way.
    LaunchedEffect(Unit) {
        // Clamping the index caps the stagger at 8 × 24 = 192 ms, so items deep in a long list
        // don't wait noticeably. Index 3 waits 72 ms, and index 0 or a negative index starts at
        // once.
        val step = index.coerceIn(0, 8)
        if (step > 0) delay(step * 24L)
        shown = true
    }
    val f by animateFloatAsState(if (shown) 1f else 0f, AqMotion.listItem(), label = "adminEnter")
    val moving = !AqMotion.reduced
    return graphicsLayer {
        // Clamped so an animation spec that overshoots past 1 or below 0 cannot push alpha out of
        // its valid range.
        alpha = f.coerceIn(0f, 1f)
        // Positive translation moves the item down, so it starts 12dp low and rises into place. At
        // f = 0.5 it sits 6dp below its resting spot.
        translationY = if (moving) ((1f - f) * 12.dp.toPx()) else 0f
    }
}
