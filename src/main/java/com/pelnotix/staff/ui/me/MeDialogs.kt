/*
 * Compose dialogs and one bottom sheet for the signed-in staff member's own account: renaming,
 * changing the password, picking a time of day, reading release notes and confirming sign-out.
 * Each one keeps only its own field state and sends results out through callbacks. The caller
 * passes `busy` and `error` back in after it acts. The name, password and sign-out dialogs ignore
 * dismiss and confirm while `busy`, so a pending save can't be closed or sent twice. `meClock`
 * formats the minute values that the time sheet lists and reports.
 */
package com.pelnotix.staff.ui.me

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqType

/** Fallback notes for the "What's new" dialog when no notes are given. */
private val ME_WHATS_NEW = listOf(
    "A new look: Indigo Pearl design in light and dark, with smoother motion everywhere.",
    "Group chats: admins, members, privacy settings, invite links and join requests.",
    "One chat list for customers and groups, with filters for unread, groups and more.",
    "Starred messages, search across every chat, and pinned messages.",
    "Send documents, edit a message you sent, and delete for everyone.",
    "Your colour lists of customers are now called Labels.",
    "You stay signed in on this phone until you sign out yourself.",
)

// ── Change your name ─────────────────────────────────────────────────

@Composable
fun MeNameDialog(initial: String, busy: Boolean, error: String?, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // Seeded from `initial` only once, because `remember` has no key. A new `initial` arriving
    // while the dialog is open does not overwrite what the user has typed.
    var text by remember { mutableStateOf(initial) }
    // The trimmed text both enables Save and is what gets saved, so input that is only spaces
    // counts as empty and can't be submitted.
    val t = text.trim()
    AqDialog(
        onDismiss = { if (!busy) onDismiss() },
        title = "Your name",
        body = "Customers see this name in the chat.",
        confirmLabel = "Save",
        confirmEnabled = t.isNotEmpty(),
        busy = busy,
        onConfirm = { if (!busy && t.isNotEmpty()) onSave(t) },
    ) {
        // `maxLength` limits the raw, untrimmed text. `error` comes from the caller, typically
        // after a failed save, and shows under the field.
        AqTextField(
            value = text, onValueChange = { text = it }, label = "Name",
            leadingIcon = AqIcons3.user, error = error, maxLength = 60,
            enabled = !busy, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        )
    }
}

// ── Change your password ─────────────────────────────────────────────

/** Current password plus the new one twice; checks the fields before calling [onSave]. */
@Composable
fun MePasswordDialog(
    busy: Boolean,
    error: String?,
    onSave: (current: String, next: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each field is paired with its own error message. Typing into a field clears only that
    // field's message.
    var current by remember { mutableStateOf("") }; var currentErr by remember { mutableStateOf<String?>(null) }
    var next by remember { mutableStateOf("") }; var nextErr by remember { mutableStateOf<String?>(null) }
    var again by remember { mutableStateOf("") }; var againErr by remember { mutableStateOf<String?>(null) }
    // Validation runs on every confirm tap. The mismatch check is skipped while the new password
    // is too short, so at most one message shows for the new password. For example, next "abc"
    // sets only `nextErr`, while next "abcdefgh" with again "abcdefgx" sets only `againErr`.
    // `onSave` runs only when all three messages are null. Passwords are not trimmed.
    fun save() {
        if (busy) return
        currentErr = if (current.isEmpty()) "Enter your current password." else null
        // Counts characters, so exactly 8 characters passes.
        nextErr = if (next.length < 8) "The new password needs at least 8 characters." else null
        againErr = if (nextErr == null && next != again) "The two new passwords are not the same." else null
        if (currentErr == null && nextErr == null && againErr == null) onSave(current, next)
    }
    // No `confirmEnabled` is passed here, unlike the name dialog. The button stays tappable, and
    // `save()` reports problems as field errors instead.
    AqDialog(
        onDismiss = { if (!busy) onDismiss() },
        title = "Change password",
        confirmLabel = "Change",
        busy = busy,
        onConfirm = { save() },
    ) {
        // Content taller than 420dp scrolls inside the dialog rather than growing it.
        Column(
            modifier = Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            AqTextField(
                value = current, onValueChange = { current = it; currentErr = null },
                label = "Current password", leadingIcon = AqIcons3.lock, error = currentErr,
                secure = true, enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
            )
            Spacer(Modifier.height(12.dp))
            AqTextField(
                value = next, onValueChange = { next = it; nextErr = null },
                label = "New password", supportingText = "At least 8 characters", leadingIcon = AqIcons3.key,
                error = nextErr, secure = true, enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
            )
            Spacer(Modifier.height(12.dp))
            AqTextField(
                value = again, onValueChange = { again = it; againErr = null },
                label = "New password again", leadingIcon = AqIcons3.key, error = againErr,
                secure = true, enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "This phone stays signed in. Your other phones will need the new password.",
                style = AqType.rowSubtitle, color = Aq.textMuted,
            )
            // The caller's error, such as a rejected current password, appears as a danger notice
            // below the fields. It is separate from the local field checks.
            if (!error.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                AqNotice(error, danger = true)
            }
        }
    }
}

// ── Time picker (bottom sheet) ───────────────────────────────────────

fun meClock(minutes: Int): String {
    // Wraps any Int, including negatives, into 0..1439. For example, -30 gives -30 % 1440 = -30,
    // then (-30 + 1440) % 1440 = 1410, which formats as "23:30". 1500 wraps to 60, which formats
    // as "01:00".
    val m = ((minutes % 1440) + 1440) % 1440
    val h = m / 60
    val min = m % 60
    // Pads hours and minutes to two digits by hand. For example, 425 gives h = 7 and min = 5,
    // which formats as "07:05".
    return "${if (h < 10) "0" else ""}$h:${if (min < 10) "0" else ""}$min"
}

/** Time sheet: a 30-minute grid that opens near the chosen slot. */
@Composable
fun MeTimeDialog(title: String, current: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    // 48 slots at 0, 30, …, 1410 minutes. `chunked(4)` turns them into 12 rows of four.
    val slots = remember { (0 until 48).map { it * 30 } }
    val rows = remember(slots) { slots.chunked(4) }
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    val view = LocalView.current
    // Open two rows above the chosen slot.
    LaunchedEffect(Unit) {
        // `indexOf` only matches an exact half-hour value. A current value such as 45 gives -1, so
        // the sheet opens at the top and no cell is highlighted.
        val index = slots.indexOf(current)
        // 52dp is one 44dp cell plus the 8dp row spacing. For example, current 600 (10:00) is
        // index 20, which is row 5. Stepping back two rows gives row 3, so the sheet scrolls by 3
        // × 52dp = 156dp converted to pixels. Rows 0 and 1 clamp to no scroll.
        if (index >= 0) scroll.scrollTo((maxOf(index / 4 - 2, 0) * with(density) { 52.dp.toPx() }).toInt())
    }
    AqBottomSheet(onDismiss = onDismiss, title = title) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (row in rows) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (slot in row) {
                        // Highlighting uses the same exact-minute match as the initial scroll.
                        val selected = slot == current
                        val clock = meClock(slot)
                        // `weight(1f)` splits each row into four equal columns. The RadioButton
                        // role and the clock text as click label describe the cell to
                        // accessibility services. A tap plays a haptic and then passes the slot's
                        // minutes to `onPick`; it does not close the sheet itself.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .clip(AqShapes.field)
                                .background(if (selected) Aq.accent else if (Aq.isDark) Aq.surfaceRaised else Aq.surfaceSunken)
                                .clickable(role = Role.RadioButton, onClickLabel = clock) { AqHaptics.tap(view); onPick(slot) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = clock,
                                style = if (selected) AqType.bodyStrong else AqType.body,
                                color = if (selected) Aq.onAccent else Aq.text,
                            )
                        }
                    }
                }
            }
            // Adds a little space after the last row inside the scrolling area.
            Spacer(Modifier.height(4.dp))
        }
    }
}

// ── What's new ───────────────────────────────────────────────────────

/** Shows [notes] when given, else the built-in list. */
@Composable
fun MeWhatsNewDialog(version: String, notes: String?, onDismiss: () -> Unit) {
    // `dismissLabel = null` leaves a single Close button. Both the Close button and dismissing
    // call `onDismiss`. This dialog has no busy state.
    AqDialog(
        onDismiss = onDismiss,
        title = "What's new in $version",
        confirmLabel = "Close",
        onConfirm = onDismiss,
        dismissLabel = null,
    ) {
        Column(
            modifier = Modifier
                .heightIn(max = 380.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Blank notes are treated like null and fall back to the built-in list. Given notes
            // show as one block of text, not as bullets.
            if (!notes.isNullOrBlank()) {
                Text(text = notes, style = AqType.callout, color = Aq.text)
            } else {
                for (note in ME_WHATS_NEW) {
                    Row(
                        modifier = Modifier.padding(bottom = 10.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // A 6dp accent dot, pushed 7dp down so it sits beside the note's first
                        // line. The Row aligns to Top, so notes that wrap keep the dot at the top.
                        Box(
                            modifier = Modifier
                                .padding(top = 7.dp)
                                .size(6.dp)
                                .background(Aq.accent, CircleShape),
                        )
                        Spacer(Modifier.width(10.dp))
                        // The weight lets the note wrap within the width left after the dot and
                        // spacer.
                        Text(text = note, style = AqType.callout, color = Aq.text, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

// ── Sign out ─────────────────────────────────────────────────────────

@Composable
fun MeSignOutDialog(busy: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Uses the same busy guards as the name dialog. `destructive` marks the confirm action as
    // sign-out, and only `onConfirm` performs it.
    AqDialog(
        onDismiss = { if (!busy) onDismiss() },
        title = "Sign out?",
        body = "You will stop getting notifications on this phone until you sign in again.",
        confirmLabel = "Sign out",
        destructive = true,
        busy = busy,
        onConfirm = { if (!busy) onConfirm() },
    )
}
