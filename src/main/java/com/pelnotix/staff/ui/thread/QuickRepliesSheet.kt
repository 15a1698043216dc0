/*
 * Shows a modal bottom sheet listing saved quick replies, with a field for adding a new one and a
 * confirm dialog before any reply is removed. It keeps no list of its own: it renders the replies
 * it is given and reports picks, additions and deletions through its callbacks, so the caller must
 * update the list for changes to appear. Its local state is only the draft text and the reply that
 * is waiting for delete confirmation. Tapping a row hides the sheet and picks that reply, while
 * long-pressing opens the dialog, where only the Delete button calls onDelete. Two private drawing
 * modifiers draw the dashed outline of the input and the halo behind the enabled add button.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnotix.staff.data.QuickReply
import com.pelnotix.staff.ui.common.TextAction
import com.pelnotix.staff.ui.theme.Aq

import kotlinx.coroutines.launch

/**
 * The quick-replies bottom sheet: saved canned replies the staffer can tap to pick,
 * add a new one, or long-press to delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickRepliesSheet(
    replies: List<QuickReply>,
    onPick: (QuickReply) -> Unit,
    onAdd: (String) -> Unit,
    onDelete: (QuickReply) -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state means the sheet opens fully expanded and hide() goes
    // straight to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Scope for the hide animation that close() launches, tied to this composition.
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Draft text for the add row, remembered only while this sheet stays composed, so a fresh
    // composition starts blank.
    var newText by remember { mutableStateOf("") }
    // While this holds a reply, the delete dialog is shown for it, and every way of leaving the
    // dialog sets it back to null.
    var pendingDelete by remember { mutableStateOf<QuickReply?>(null) }

    // Animates the sheet out, then calls onDismiss. invokeOnCompletion also runs if the hide is
    // cancelled, and the isVisible check stops onDismiss from firing while the sheet is still
    // showing.
    fun close() {
        scope.launch { sheetState.hide() }.invokeOnCompletion {
            if (!sheetState.isVisible) onDismiss()
        }
    }

    // Swipe-down and scrim dismissals call onDismiss directly rather than going through close().
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Aq.card) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 4.dp, bottom = 4.dp)
                .navigationBarsPadding(),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Quick Replies", modifier = Modifier.weight(1f), color = Aq.text, fontSize = 18.sp, fontWeight = FontWeight.W800)
                TextAction("Close", onClick = { close() }, color = Aq.muted)
            }

            // Rows follow list order, so an empty list shows only the header and the add row. A
            // tap calls close() and then onPick right away, so the pick is reported before the
            // hide animation ends.
            replies.forEach { reply ->
                QuickReplyRow(
                    reply = reply,
                    onTap = { close(); onPick(reply) },
                    onLongPress = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); pendingDelete = reply },
                )
            }

            // Add row: text field with a dashed border; the add button lights up once there is text.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                // Modifier order matters here: the clip shapes the sand fill, and the dashed
                // outline is drawn after the fill, so it sits over the fill but under the text.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Aq.sand)
                        .dashedBorder(color = Aq.border, radius = 12.dp)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // The placeholder is drawn before inner(), so the field and cursor render over
                    // it. It disappears as soon as newText holds any character, even a space.
                    BasicTextField(
                        value = newText,
                        onValueChange = { newText = it },
                        singleLine = true,
                        textStyle = TextStyle(color = Aq.text, fontSize = 14.sp),
                        cursorBrush = SolidColor(Aq.teal),
                        modifier = Modifier.fillMaxWidth(),
                        decorationBox = { inner ->
                            if (newText.isEmpty()) Text("Add quick reply…", color = Aq.muted, fontSize = 14.sp)
                            inner()
                        },
                    )
                }
                // The trim only decides whether the button is enabled. "   " gives false, while "
                // Hi " enables it, and onAdd then receives the untrimmed text before the draft is
                // cleared.
                val canSave = newText.trim().isNotEmpty()
                // glow is applied before clip, so the halo can spread past the rounded 42dp box.
                // clickable is disabled while canSave is false, so a blank draft is never passed
                // to onAdd.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .size(42.dp)
                        .glow(enabled = canSave, color = Aq.teal.copy(alpha = 0.24f), radius = 18.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(if (canSave) Aq.teal else Aq.border)
                        .clickable(enabled = canSave) { onAdd(newText); newText = "" },
                ) { Icon(ChatIcons.plus, contentDescription = "Add", tint = Aq.white, modifier = Modifier.size(20.dp)) }
            }
        }
    }

    // The dialog is declared after the sheet, so it shows over it. The reply is captured here, so
    // Delete acts on the row that was long-pressed.
    pendingDelete?.let { reply ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = { TextAction("Delete", onClick = { onDelete(reply); pendingDelete = null }, color = Aq.danger) },
            dismissButton = { TextAction("Cancel", onClick = { pendingDelete = null }, color = Aq.muted) },
            title = { Text("Delete quick reply?", color = Aq.text) },
            text = { Text(reply.text, color = Aq.muted, maxLines = 4, overflow = TextOverflow.Ellipsis) },
            containerColor = Aq.card,
        )
    }
}

/** One saved reply: bolt icon, reply text, tap to pick, long-press to delete. */
@Composable
private fun QuickReplyRow(reply: QuickReply, onTap: () -> Unit, onLongPress: () -> Unit) {
    // This is changed only through the callback handed to tapLongPress, and it switches the row
    // fill to the teal tint.
    var pressed by remember { mutableStateOf(false) }
    // tapLongPress comes before padding, so the whole row, padding included, responds to touch.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (pressed) Aq.tealTint else Aq.sand)
            .tapLongPress(reply, { pressed = it }, onTap, onLongPress)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // The icon is decorative, so screen readers read only the reply text.
        Icon(ChatIcons.bolt, contentDescription = null, tint = Aq.teal, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        // Reply text, up to three lines.
        Text(reply.text, color = Aq.text, fontSize = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
    }
}

/** A 1dp dashed outline with corners of [radius], drawn over what is behind it. */
private fun Modifier.dashedBorder(color: Color, radius: Dp): Modifier = drawBehind {
    // The corner radius is converted to pixels. The stroke is 1dp wide, with 6dp dashes and 4dp
    // gaps that repeat every 10dp.
    val r = radius.toPx()
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius(r, r),
        style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
    )
}

/** A soft halo of [color] spreading [radius] around the element while [enabled]. */
private fun Modifier.glow(enabled: Boolean, color: Color, radius: Dp): Modifier = if (!enabled) this else drawBehind {
    // When disabled, the modifier is returned unchanged and nothing is drawn. Otherwise the rect
    // grows by r in each dimension and shifts up and left by r/2, so it reaches r/2 past every
    // edge. For the 42dp add button with an 18dp radius, the halo is 60dp square, extending 9dp on
    // each side.
    val r = radius.toPx()
    drawRoundRect(color = color, topLeft = androidx.compose.ui.geometry.Offset(-r / 2, -r / 2),
        size = androidx.compose.ui.geometry.Size(size.width + r, size.height + r), cornerRadius = CornerRadius(r, r))
}
