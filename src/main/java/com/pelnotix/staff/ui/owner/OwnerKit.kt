package com.pelnotix.staff.ui.owner

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.ui.admin.AdminCardSkeleton
import com.pelnotix.staff.ui.admin.AdminConfirmDialog
import com.pelnotix.staff.ui.admin.AdminDivider
import com.pelnotix.staff.ui.admin.AdminErrorCard
import com.pelnotix.staff.ui.admin.AdminErrorState
import com.pelnotix.staff.ui.admin.AdminMiniStat
import com.pelnotix.staff.ui.admin.AdminStatDivider
import com.pelnotix.staff.ui.admin.adminCopy
import com.pelnotix.staff.ui.admin.adminDate
import com.pelnotix.staff.ui.admin.adminEnter
import com.pelnotix.staff.ui.admin.adminOpenUrl
import com.pelnotix.staff.ui.admin.adminPlural
import com.pelnotix.staff.ui.admin.adminRandomPassword
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.groups.LabelSwatches
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDestructiveButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqSwitchColors
import com.pelnotix.staff.ui.theme.themeFieldColors

// ----------------------------------------------------------------------------
//  Owner screens — the shared kit.
//
//  The older owner screens call the helpers of OwnerV3Logic.kt and the admin kit
//  (AdminCommon.kt, AdminLogic.kt) by these names; the pieces only they use are
//  written here.
// ----------------------------------------------------------------------------

// ---- Calls and their errors -------------------------------------------------

/** [ownerV3Attempt]: a call's Result, with cancellation rethrown. */
suspend fun <T> ownerAttempt(block: suspend () -> T): Result<T> = ownerV3Attempt(block)

/** [ownerV3Message]: the server's message for a failed call, else [fallback]. */
fun ownerMessage(e: Throwable, fallback: String): String = ownerV3Message(e, fallback)

/** [ownerV3FieldErrors]: the first message of each field the server rejected. */
fun ownerFieldErrors(e: Throwable): Map<String, String> = ownerV3FieldErrors(e)

// ---- Text -------------------------------------------------------------------

/** [ownerV3Ago]: relative time, or [never] for a missing date. */
fun ownerAgo(iso: String?, never: String = ""): String = ownerV3Ago(iso, never)

/** A moment as "d MMM yyyy", or "" when there is none (as [adminDate]). */
fun ownerDate(iso: String?): String = adminDate(iso)

/** "1 review", "7 reviews" (as [adminPlural]). */
fun ownerPlural(n: Int, singular: String): String = adminPlural(n, singular)

/** A temporary password that is easy to read back (as [adminRandomPassword]). */
fun ownerRandomPassword(length: Int = 12): String = adminRandomPassword(length)

/**
 * The sign-in details the owner sends a staff member: the app link, their email, the password
 * only when given, and their own chat link.
 */
fun ownerLoginText(name: String, email: String, url: String, password: String?): String = buildString {
    append("Hi ").append(name).append(", here is how to sign in to the Pelnotix Staff app.\n")
    append("Install the app: ").append(Links.install).append('\n')
    append("Email: ").append(email)
    if (!password.isNullOrEmpty()) append('\n').append("Password: ").append(password)
    if (url.isNotBlank()) append('\n').append("Your chat link for customers: ").append(url)
}

// ---- Copy, share, open ------------------------------------------------------

/** Copies [text] with a "Copied" toast (as [adminCopy]). */
internal fun ownerCopy(ctx: Context, label: String, text: String) = adminCopy(ctx, label, text)

/** Opens a link in the app that handles it (as [adminOpenUrl]). */
internal fun ownerOpenUrl(ctx: Context, url: String) = adminOpenUrl(ctx, url)

/** Offers [message] to the share sheet, titled [subject]. Never throws. */
internal fun ownerShare(ctx: Context, subject: String, message: String) {
    try {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, message)
        // ctx may not be an Activity, and starting one from another context needs a new task.
        ctx.startActivity(Intent.createChooser(send, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        Toast.makeText(ctx, "Could not share.", Toast.LENGTH_SHORT).show()
    }
}

// ---- Motion -----------------------------------------------------------------

/** The staggered entrance of the owner cards (as [adminEnter]). */
@Composable
internal fun Modifier.ownerEnter(index: Int): Modifier = adminEnter(index)

/** [content] entering as the [index]th item of a list. */
@Composable
internal fun ownerCascade(index: Int, content: @Composable () -> Unit) {
    Box(Modifier.ownerEnter(index)) { content() }
}

// ---- Widgets ----------------------------------------------------------------

/**
 * The owner forms' text field: [error] (else [hint]) under it, input cut to [maxLength]. It is
 * single-line unless more than one line is allowed.
 */
@Composable
internal fun OwnerTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = 1,
    singleLine: Boolean = maxLines == 1,
    error: String? = null,
    hint: String? = null,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    maxLength: Int? = null,
) {
    val below = error ?: hint
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(if (maxLength != null) it.take(maxLength) else it) },
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = AqType.body,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null, Modifier.size(20.dp), tint = Aq.textMuted) } },
        trailingIcon = trailingIcon,
        supportingText = below?.let { { Text(it, style = AqType.rowSubtitle, color = if (error != null) Aq.dangerText else Aq.muted) } },
        isError = error != null,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            keyboardType = keyboardType,
            imeAction = imeAction,
        ),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxOf(maxLines, minLines),
        minLines = minLines,
        shape = AqShapes.field,
        colors = themeFieldColors(),
    )
}

/**
 * A settings row with a switch: an optional icon, the [title] and a muted [subtitle]. The whole
 * row toggles; the text lines up 46dp in, where the row dividers start.
 */
@Composable
internal fun OwnerSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(AqShapes.buttonSmall)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, Modifier.size(22.dp), tint = if (enabled) Aq.accentText else Aq.textMuted)
            }
            Spacer(Modifier.width(14.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) Aq.text else Aq.muted, style = AqType.rowTitle)
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = Aq.muted, style = AqType.rowSubtitle)
            }
        }
        Spacer(Modifier.width(12.dp))
        // The row handles the tap, so the switch only shows the state.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled, colors = aqSwitchColors())
    }
}

/** Confirmation before a reset, turn-off or delete (as [AdminConfirmDialog]). */
@Composable
internal fun OwnerConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    busy: Boolean = false,
) = AdminConfirmDialog(title, message, confirmLabel, onConfirm, onDismiss, destructive, busy)

/** Whole-screen load error with a retry (as [AdminErrorState]). */
@Composable
internal fun OwnerErrorState(title: String, message: String?, onRetry: () -> Unit, modifier: Modifier = Modifier) =
    AdminErrorState(title, message, onRetry, modifier)

/** Inline load error with a retry (as [AdminErrorCard]). */
@Composable
internal fun OwnerErrorCard(title: String, message: String?, onRetry: () -> Unit) =
    AdminErrorCard(title, message, onRetry)

/** A shimmering card while a screen first loads; [hero] gives it the larger hero corners. */
@Composable
internal fun OwnerCardSkeleton(height: Dp, hero: Boolean = false) = AdminCardSkeleton(height, large = hero)

/** A value over a caption (as [AdminMiniStat]). */
@Composable
internal fun OwnerMiniStat(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    tone: Color = Aq.text,
    onClick: (() -> Unit)? = null,
) = AdminMiniStat(label, value, modifier, tone, onClick)

/** The hairline between two mini stats. */
@Composable
internal fun OwnerStatDivider() = AdminStatDivider()

/** The hairline between rows of a card, starting [indent] in. */
@Composable
internal fun OwnerDivider(indent: Dp = 0.dp) = AdminDivider(indent)

/** Chips that wrap onto more lines, [spacing] apart. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OwnerChipRow(
    modifier: Modifier = Modifier,
    spacing: Dp = 8.dp,
    content: @Composable () -> Unit,
) {
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) { content() }
}

/** The colour swatches of a team, as for labels. */
@Composable
internal fun OwnerSwatchPicker(selected: String, onSelect: (String) -> Unit) = LabelSwatches(selected, onSelect)

/** A full-width destructive button. */
@Composable
internal fun OwnerDangerButton(text: String, onClick: () -> Unit, enabled: Boolean = true) =
    AqDestructiveButton(text, onClick, Modifier.fillMaxWidth(), enabled = enabled)

/** A small empty note inside a card: a muted icon, a title and a line of help. */
@Composable
internal fun OwnerEmptyState(icon: ImageVector, title: String, message: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AqIconTile(icon, tone = AqTone.Neutral, size = 48.dp)
        Spacer(Modifier.height(10.dp))
        Text(title, color = Aq.text, style = AqType.headline, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(message, color = Aq.muted, style = AqType.callout, textAlign = TextAlign.Center)
    }
}

/**
 * The notice that staff chats are private, set by the platform admin: the owner sees numbers,
 * customers and reports, not the messages.
 */
@Composable
internal fun ChatPrivateCard(
    modifier: Modifier = Modifier,
    title: String = "Staff chats are private",
    message: String = "The platform admin made staff chats private in this business. You still see the numbers, customers, staff and reports, but not the messages.",
) {
    AqCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(AqIcons3.lock, tone = AqTone.Info, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Aq.text, style = AqType.headline)
                Spacer(Modifier.height(2.dp))
                Text(message, color = Aq.muted, style = AqType.callout)
            }
        }
    }
}
