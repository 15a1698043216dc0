/*
 * Builds the bottom sheet that opens for one thread message, plus three related modals: a delete
 * confirmation, a report form and a mute sheet. ThreadMessageMenu reads the ThreadMenuCaps flags
 * to decide which rows to draw. It performs no action itself. Each tap goes back to the caller
 * through a callback, and the sheet closes only if the caller does so. The private
 * ThreadReactionChoice and ThreadMenuRow are shared building blocks, and the mute sheet reuses
 * ThreadMenuRow. The report dialog holds the chosen reason and details in remembered state until
 * it is confirmed.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqOutlineButton
import com.pelnotix.staff.ui.theme.AqRadio
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqType
import kotlinx.coroutines.delay

// The tap-menu and small modals of the message thread: quick reactions,
// a quoted-message strip, and only the actions that apply.

/** The reactions offered in a row at the top of the message menu. */
internal val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * Shows the reaction strip, a quote of the message under the name in who, and one row per enabled
 * capability. The star and pin rows swap their icon and label to match the message's current
 * state, so one callback serves both directions.
 */
@Composable
internal fun ThreadMessageMenu(
    m: Message,
    caps: ThreadMenuCaps,
    who: String,
    onDismiss: () -> Unit,
    onReact: (String) -> Unit,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onForward: () -> Unit,
    onStar: () -> Unit,
    onPin: () -> Unit,
    onEdit: () -> Unit,
    onInfo: () -> Unit,
    onReport: () -> Unit,
    onDelete: () -> Unit,
) {
    val view = LocalView.current
    // Only the first reaction marked as mine is highlighted. If none is marked, this is null and
    // no choice looks selected. For example, with a 👍 reaction marked mine, the 👍 choice is drawn
    // selected, and tapping it still calls onReact with 👍.
    val mine = m.reactions.firstOrNull { it.mine }?.emoji
    AqBottomSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        if (caps.react) {
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clip(AqShapes.pill)
                    .background(Aq.surface)
                    .border(1.dp, Aq.hairline, AqShapes.pill)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // The delay is the index times 24 ms, so the six choices start at 0, 24, 48, 72,
                // 96 and 120 ms.
                QUICK_REACTIONS.forEachIndexed { i, e ->
                    // Each choice pops in slightly after the previous one.
                    ThreadReactionChoice(e, selected = e == mine, delayMs = i * 24, onClick = {
                        AqHaptics.longPress(view)
                        onReact(e)
                    })
                }
            }
            // This gap is inside the react branch, so it disappears together with the strip.
            Spacer(Modifier.height(10.dp))
        }
        // IntrinsicSize.Min caps the row at its content's height. That lets the accent bar's
        // fillMaxHeight match the height of the text column instead of stretching further.
        Row(
            Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .clip(AqShapes.quote)
                .background(Aq.surfaceSunken)
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(Modifier.width(3.5.dp).fillMaxHeight().background(Aq.accent))
            Column(Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
                Text(who, style = AqType.quoteTitle, color = Aq.accentText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // If the preview is empty or only whitespace, the generic word is shown so the
                // strip never renders blank.
                Text(threadMessagePreview(m).ifBlank { "Message" }, style = AqType.quoteText, color = Aq.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(6.dp))
        if (caps.reply) ThreadMenuRow(AqIcons3.reply, "Reply", onReply)
        if (caps.copy) ThreadMenuRow(AqIcons3.copy, "Copy text", onCopy)
        if (caps.forward) ThreadMenuRow(AqIcons3.forward, "Forward", onForward)
        // Comparing with true means a null starred value counts as not starred.
        if (caps.star) ThreadMenuRow(if (m.starred == true) AqIcons3.starOff else AqIcons3.star, if (m.starred == true) "Remove star" else "Star", onStar)
        if (caps.pin) ThreadMenuRow(if (m.pinned) AqIcons3.pinOff else AqIcons3.pin, if (m.pinned) "Unpin" else "Pin", onPin)
        if (caps.edit) ThreadMenuRow(AqIcons3.edit, "Edit", onEdit)
        if (caps.info) ThreadMenuRow(AqIcons3.info, "Info", onInfo)
        if (caps.report) ThreadMenuRow(AqIcons3.flag, "Report", onReport, danger = true)
        // A single Delete row covers both delete flags. Choosing between them is left to
        // ThreadDeleteDialog.
        if (caps.deleteEveryone || caps.deleteForMe) ThreadMenuRow(AqIcons3.trash, "Delete", onDelete, danger = true)
        // This note checks eight flags: reply, copy, forward, star, pin, edit, info and
        // deleteForMe. The react, report and deleteEveryone flags are not consulted here.
        if (!caps.reply && !caps.copy && !caps.forward && !caps.star && !caps.pin && !caps.edit && !caps.info && !caps.deleteForMe) {
            Text(
                "Nothing to do with this message yet.",
                style = AqType.callout,
                color = Aq.muted,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            )
        }
    }
}

@Composable
private fun ThreadReactionChoice(emoji: String, selected: Boolean, delayMs: Int, onClick: () -> Unit) {
    // The scale starts at 40% and grows to full size. remember keeps the Animatable across
    // recompositions. LaunchedEffect keyed on Unit runs once when the choice enters composition,
    // so a change in selected does not replay the pop.
    val pop = remember { Animatable(0.4f) }
    LaunchedEffect(Unit) {
        // The first choice has delayMs 0 and skips the suspend entirely.
        if (delayMs > 0) delay(delayMs.toLong())
        pop.animateTo(1f, AqMotion.reactionPop())
    }
    Box(
        Modifier
            .size(46.dp)
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
            .clip(CircleShape)
            .background(if (selected) Aq.accentSoft else Color.Transparent)
            .clickable(
                onClickLabel = (if (selected) "Remove reaction " else "React with ") + emoji,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(emoji, fontSize = 26.sp)
    }
}

@Composable
private fun ThreadMenuRow(icon: ImageVector, label: String, onClick: () -> Unit, danger: Boolean = false) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = if (danger) Aq.danger else Aq.muted)
        Spacer(Modifier.width(16.dp))
        Text(label, style = AqType.bodyStrong, color = if (danger) Aq.dangerText else Aq.text)
    }
}

/**
 * forEveryone chooses the body text, the confirm label and which callback the confirm button runs.
 * The extra outlined Delete for me button appears only when forEveryone and allowForMe are both
 * true. When forEveryone is false, confirm already runs onForMe and allowForMe is ignored.
 */
@Composable
internal fun ThreadDeleteDialog(
    forEveryone: Boolean,
    allowForMe: Boolean,
    onEveryone: () -> Unit,
    onForMe: () -> Unit,
    onDismiss: () -> Unit,
) {
    AqDialog(
        onDismiss = onDismiss,
        title = "Delete message?",
        body = if (forEveryone) "Everyone in this chat will see “This message was deleted”." else "It disappears from this phone only.",
        confirmLabel = if (forEveryone) "Delete for everyone" else "Delete for me",
        destructive = true,
        onConfirm = if (forEveryone) onEveryone else onForMe,
        content = if (forEveryone && allowForMe) ({
            AqOutlineButton(text = "Delete for me", onClick = onForMe, modifier = Modifier.fillMaxWidth())
        }) else null,
    )
}

@Composable
internal fun ThreadReportMessageDialog(onSubmit: (reason: String, details: String?) -> Unit, onDismiss: () -> Unit) {
    // In each pair, the first string is the value passed to onSubmit and the second is the label
    // shown. The default reason matches the first pair.
    val reasons = listOf("abusive" to "Abusive or rude", "spam" to "Spam", "scam" to "Scam or fraud", "inappropriate" to "Inappropriate", "other" to "Something else")
    var reason by remember { mutableStateOf("abusive") }
    var details by remember { mutableStateOf("") }
    AqDialog(
        onDismiss = onDismiss,
        title = "Report message",
        body = "The owner reviews reports. The sender is not told who reported it.",
        confirmLabel = "Send report",
        destructive = true,
        onConfirm = { onSubmit(reason, details.trim().ifEmpty { null }) },
        content = {
            Column {
                reasons.forEach { (value, label) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(AqShapes.field)
                            .clickable(role = Role.RadioButton, onClick = { reason = value })
                            .heightIn(min = 44.dp)
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AqRadio(selected = reason == value)
                        Spacer(Modifier.width(10.dp))
                        Text(label, style = AqType.callout, color = Aq.text)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // An edit that would make the text longer than 1000 characters is dropped
                // entirely. A paste that would go over the limit leaves the text unchanged rather
                // than cutting it. Length counts UTF-16 chars, so some emoji count as two.
                AqTextField(value = details, onValueChange = { if (it.length <= 1000) details = it }, label = "Add details (optional)", singleLine = false, maxLines = 4)
            }
        },
    )
}

@Composable
internal fun ThreadMuteSheet(muted: Boolean, onPick: (mode: String) -> Unit, onDismiss: () -> Unit) {
    AqBottomSheet(onDismiss = onDismiss, title = if (muted) "Notifications" else "Mute notifications") {
        Text(
            "Applies to this chat on all your phones and browsers.",
            style = AqType.callout,
            color = Aq.muted,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 8.dp),
        )
        ThreadMenuRow(AqIcons3.bellOff, "8 hours", onClick = { onPick("8h") })
        ThreadMenuRow(AqIcons3.bellOff, "1 week", onClick = { onPick("1w") })
        ThreadMenuRow(AqIcons3.bellOff, "Always", onClick = { onPick("always") })
        if (muted) ThreadMenuRow(AqIcons3.bell, "Unmute", onClick = { onPick("off") })
    }
}
