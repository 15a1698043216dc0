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

/**
 * These wrappers read and write the screen's MutableState values. A write recomposes every
 * composable that reads the same state.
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

private fun isEndEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setEndEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSlug(state: MutableState<String>): String = state.value

private fun shareChatLink(context: Context, user: User, url: String) {
    ownerShare(context, "Share chat link", "Chat with ${user.name} here: $url")
}

private fun notifyRowSelected(onOpenChatRow: (String) -> Unit, row: StaffRow) {
    // Only the row id is handed to the callback.
    onOpenChatRow(row.id)
}

private fun saveProfileAndClose(
    vm: StaffDetailViewModel,
    editing: MutableState<Boolean>,
    pName: String,
    pEmail: String
) {
    // The editor closes only when saveProfile calls back, so it stays open with its input until
    // then.
    vm.saveProfile(pName, pEmail) {
        setProfileEditing(editing, false)
    }
}

private fun saveSlugAndClose(vm: StaffDetailViewModel, slugEditing: MutableState<Boolean>, slug: String) {
    // Same as the profile save: the slug editor stays open until saveSlug calls back.
    vm.saveSlug(slug) {
        setSlugEditing(slugEditing, false)
    }
}

private fun dismissDialog(vm: StaffDetailViewModel, open: MutableState<Boolean>) {
    // The local flag is closed first, then the dialog held by the view model is cleared.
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
    // With time still left and no note typed, the extension is recorded as "Free days". Once
    // expired, a blank note is passed through unchanged. The note input is cleared only when the
    // callback runs.
    vm.extendSubscription(days, if (!expired && noteInput.isBlank()) "Free days" else noteInput) { setNote(note, null) }
}

private fun clearSubscriptionError(vm: StaffDetailViewModel, note: MutableState<String?>) {
    // The typed note is dropped together with the error.
    setNote(note, null)
    vm.clearSubError()
}

private fun endSubscriptionAndClose(vm: StaffDetailViewModel, editing: MutableState<Boolean>) {
    vm.endSubscription {
        setEndEditing(editing, false)
    }
}

private fun deactivateStaff(vm: StaffDetailViewModel, editing: MutableState<Boolean>) {
    // The editor closes before setActive is called, so the screen does not wait on the result. The
    // save helpers above close only from their callbacks.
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
    Column(ownerEnter(Modifier.fillMaxWidth().padding(horizontal = 24.dp), 0), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The avatar is shown as active only when the staff is switched on and online, matching
        // the status tag below.
        AqAvatar(u.avatarUrl, u.name, u.id, 88.dp, online = row.isActive && u.online)
        Spacer(Modifier.height(12.dp))
        NameWithBadge(u.name, u.verified, color = heroFg, size = 22.sp, weight = FontWeight.Bold, badgeSize = 18.dp)
        Spacer(Modifier.height(2.dp))
        Text(u.email, style = AqType.callout, color = heroMuted, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        RatingLine(u.ratingAvg, u.ratingCount, size = 13.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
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
