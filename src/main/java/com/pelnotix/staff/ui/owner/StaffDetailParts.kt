/*
 * Builds the owner's staff detail pieces: a centered hero header for one StaffRow, and two dialogs
 * that edit a name with an email, and a link slug. Each dialog keeps its draft text and its own
 * error in remembered state. It checks the trimmed draft before calling onSave, and shows its own
 * error ahead of the error passed in by the caller. The top-level helpers read and write
 * MutableState flags and send actions to StaffDetailViewModel. Some close their editor in the
 * callback given to the view model, and others close it at once.
 */
package com.pelnotix.staff.ui.owner

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.User
import com.pelnotix.staff.ui.common.NameWithBadge
import com.pelnotix.staff.ui.common.RatingLine
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import com.pelnotix.staff.ui.theme.AqDialog

/**
 * Each one-argument helper returns the state's current value, and its setter partner writes it;
 * they share no state beyond what the caller passes in.
 */
private fun isProfileEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setProfileEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSlugEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setSlugEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isActiveEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setActiveEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNote(state: MutableState<String?>): String? = state.value

private fun setNote(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun isEndEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setEndEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSlug(state: MutableState<String>): String = state.value

/**
 * The share text puts the user's name before the link, so the receiver sees who the chat is with.
 */
private fun shareChatLink(context: Context, user: User, url: String) {
    ownerShare(context, "Share chat link", "Chat with ${user.name} here: $url")
}

/**
 * Only the row id reaches the callback, not the row itself.
 */
private fun notifyRowSelected(onOpenChatRow: (Long) -> Unit, row: StaffRow) {
    onOpenChatRow(row.id)
}

/**
 * The editing flag is cleared only when the view model calls back, so the editor stays open while
 * the save is pending and stays open if the callback never runs.
 */
private fun saveProfileAndClose(
    vm: StaffDetailViewModel,
    editing: MutableState<Boolean>,
    pName: String,
    pEmail: String
) {
    vm.saveProfile(pName, pEmail) {
        setProfileEditing(editing, false)
    }
}

private fun saveSlugAndClose(vm: StaffDetailViewModel, slugEditing: MutableState<Boolean>, slug: String) {
    vm.saveSlug(slug) {
        setSlugEditing(slugEditing, false)
    }
}

/**
 * The local flag closes first, then the view model's dialog state is cleared, so the dialog leaves
 * the screen before that state is reset.
 */
private fun dismissDialog(vm: StaffDetailViewModel, open: MutableState<Boolean>) {
    setDialogOpen(open, false)
    vm.clearDialog()
}

private fun extendSubscriptionFrom(
    expired: Boolean,
    vm: StaffDetailViewModel,
    note: MutableState<String?>,
    days: Int,
    noteInput: String
) {
    // A blank note becomes "Free days" only while the subscription has not expired. For example,
    // expired=false with "  " sends "Free days", and expired=true with "" sends "". The local note
    // is reset only in the completion callback.
    vm.extendSubscription(days, if (!expired && noteInput.isBlank()) "Free days" else noteInput) { setNote(note, null) }
}

/**
 * Both the local note and the view model's subscription error are cleared, so neither one shows
 * again.
 */
private fun clearSubscriptionError(vm: StaffDetailViewModel, note: MutableState<String?>) {
    setNote(note, null)
    vm.clearSubError()
}

private fun endSubscriptionAndClose(vm: StaffDetailViewModel, editing: MutableState<Boolean>) {
    vm.endSubscription {
        setEndEditing(editing, false)
    }
}

/**
 * Unlike the save helpers, the editor flag drops before the view model call rather than in a
 * callback.
 */
private fun deactivateStaff(vm: StaffDetailViewModel, editing: MutableState<Boolean>) {
    setActiveEditing(editing, false)
    vm.setActive(false)
}

@Composable
private fun StaffDetailHero(row: StaffRow) {
    val u = row.user
    // Without hero headers there's no hero band, so the name / email / muted lines
    // switch to colours that read against the plain background.
    val heroFg = if (Aq.heroHeaders) Aq.onHero else Aq.text
    val heroMuted = if (Aq.heroHeaders) Aq.onHeroMuted else Aq.muted
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).ownerEnter(0), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The online dot needs the row to be active as well as the user to be online, the same
        // rule as the status tags below.
        AqAvatar(u.avatarUrl, u.name, u.id, 88.dp, online = row.isActive && u.online)
        Spacer(Modifier.height(12.dp))
        NameWithBadge(u.name, u.verified, color = heroFg, fontSize = 22.sp, weight = FontWeight.Bold, size = 18.dp)
        Spacer(Modifier.height(2.dp))
        Text(u.email, style = AqType.callout, color = heroMuted, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        RatingLine(u.ratingAvg, u.ratingCount, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Exactly one role tag is shown; together with the optional status tag and the install
            // tag, the row holds two or three tags.
            if (u.isOwner) AqTag("Owner", tone = AqTone.Warning) else AqTag("Staff", tone = AqTone.Accent)
            // The status leads: a switched-off staff who left the app open
            // still shows "Turned off".
            if (!row.isActive) AqTag("Turned off", tone = AqTone.Danger)
            else if (u.online) AqTag("Online now", tone = AqTone.Success)
            if (row.appInstalled) AqTag("App installed", tone = AqTone.Info) else AqTag("No app yet", tone = AqTone.Neutral)
        }
        // Staff only, and only when there is a subscription line to show.
        if (!u.isOwner && ownerV3SubLine(row.subscription) != null) {
            Spacer(Modifier.height(6.dp))
            OwnerSubTag(row.subscription)
        }
    }
}

// ------------------------------------------------------------------------------
// Dialogs
// ------------------------------------------------------------------------------

@Composable
private fun StaffDetailEditDialog(
    name: String,
    email: String,
    busy: Boolean,
    error: String?,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // These states have no remember keys, so they take name and email once; later changes to those
    // parameters do not reset the drafts while the dialog stays composed.
    val draftName = remember { mutableStateOf(name) }
    val draftEmail = remember { mutableStateOf(email) }
    val localError = remember { mutableStateOf<String?>(null) }
    // Dismissing is ignored while busy. The remember key on busy rebuilds the lambda when busy
    // flips, so it never uses a stale value.
    val closeDialog = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    // The drafts are read when Save is clicked, not captured here, so the keys only need busy and
    // onSave.
    val saveDialog = remember(busy, onSave) {
        {
            if (!busy) {
                val cleanName = setEditDialogName(draftName).trim()
                val cleanEmail = setEditDialogEmail(draftEmail).trim()
                when {
                    cleanName.length < 2 -> setEditDialogLocalError(localError, "Enter a name.")
                    "@" !in cleanEmail || "." !in cleanEmail.substringAfter("@") -> setEditDialogLocalError(
                        localError,
                        "Enter a valid email address."
                    )

                    else -> {
                        // The local error is cleared before saving, so any error the caller
                        // returns afterwards can be shown.
                        setEditDialogLocalError(localError, null)
                        onSave(cleanName, cleanEmail)
                    }
                }
            }
        }
    }
    AqDialog(
        title = "Name and email",
        confirmLabel = "Save",
        busy = busy,
        onConfirm = saveDialog,
        onDismiss = closeDialog
    ) {
        // Each change is cut to 80 characters for the name and 190 for the email before it is
        // stored.
        OwnerTextField(
            value = setEditDialogName(draftName),
            onValueChange = remember { { newValue: String -> setEditDialogName(draftName, newValue.take(80)) } },
            label = "Name",
            capitalization = KeyboardCapitalization.Words
        )
        Spacer(Modifier.height(12.dp))
        OwnerTextField(
            value = setEditDialogEmail(draftEmail),
            onValueChange = remember { { newValue: String -> setEditDialogEmail(draftEmail, newValue.take(190)) } },
            label = "Email",
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Done
        )
        // The dialog's own check error wins; the caller's error shows only when no local error is
        // set.
        val shownError = setEditDialogLocalError(localError) ?: error
        if (shownError != null) {
            Spacer(Modifier.height(8.dp))
            Text(shownError, color = Aq.dangerText, style = AqType.rowSubtitle)
        }
    }
}

/**
 * The one-argument overload returns the draft and the two-argument overload stores a new value;
 * the dialogs tell them apart only by argument count.
 */
private fun setEditDialogName(state: MutableState<String>): String = state.value

private fun setEditDialogName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditDialogEmail(state: MutableState<String>): String = state.value

private fun setEditDialogEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditDialogLocalError(state: MutableState<String?>): String? = state.value

private fun setEditDialogLocalError(state: MutableState<String?>, value: String?) {
    state.value = value
}

@Composable
private fun StaffDetailSlugDialog(
    current: String,
    prefix: String,
    busy: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The draft starts from the current slug and, having no key, is not reset if current changes.
    val draft = remember { mutableStateOf(current) }
    val localError = remember { mutableStateOf<String?>(null) }
    val closeDialog = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    // The key on current keeps the "already the link name" check comparing against the latest
    // slug.
    val saveDialog = remember(current, busy, onSave) {
        {
            if (!busy) {
                // Whitespace is trimmed first, then leading and trailing hyphens, so "--ab-"
                // becomes "ab" and fails the 3-character rule.
                val cleanSlug = setSlugValue(draft).trim().trim('-')
                when {
                    cleanSlug.length < 3 -> setSlugLocalError(localError, "Use at least 3 letters or numbers.")
                    // An unchanged slug is rejected, so onSave never gets a value equal to
                    // current.
                    cleanSlug == current -> setSlugLocalError(localError, "That is already the link name.")
                    else -> {
                        setSlugLocalError(localError, null)
                        onSave(cleanSlug)
                    }
                }
            }
        }
    }
    AqDialog(
        title = "Change link name",
        body = "As the owner you can change this at any time. The old link keeps working for 90 days.",
        confirmLabel = "Save",
        busy = busy,
        onConfirm = saveDialog,
        onDismiss = closeDialog
    ) {
        // Every keystroke goes through ownerCleanSlug, so the draft only ever holds lowercase
        // letters, digits and hyphens, at most 40 of them.
        OwnerTextField(
            value = setSlugValue(draft),
            onValueChange = remember { { newValue: String -> setSlugValue(draft, ownerCleanSlug(newValue)) } },
            label = "Link name",
            // Shows the full link as it will look with the current slug
            hint = prefix + setSlugValue(draft),
            imeAction = ImeAction.Done,
            maxLength = 40
        )
        val shownError = setSlugLocalError(localError) ?: error
        if (shownError != null) {
            Spacer(Modifier.height(8.dp))
            Text(shownError, color = Aq.dangerText, style = AqType.rowSubtitle)
        }
    }
}

private fun setSlugValue(state: MutableState<String>): String = state.value

private fun setSlugValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSlugLocalError(state: MutableState<String?>): String? = state.value

private fun setSlugLocalError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * The text is lowercased first, so capitals survive the filter. Any other character is dropped,
 * and the result is cut to 40 characters. For example, "My Shop!" becomes "myshop", and "Café-2"
 * becomes "caf-2" because the accented letter is not in a–z.
 */
private fun ownerCleanSlug(raw: String): String {
    return raw.lowercase()
        .filter { character -> character in 'a'..'z' || character in '0'..'9' || character == '-' }
        .take(40)
}

